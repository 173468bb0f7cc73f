/*
 * At Spring startup, reads MQ settings from the "propertyConfigurer" Properties bean, collects
 * every MqCunsumer bean and groups them by the topic key their subscribe() returns, then builds
 * one ONS consumer per group. Each group's first member supplies the consumer id and is checked
 * for blank fields. Groups whose consumer id is in the interface-project exclusion list are
 * skipped. The keys from subscribe() are property names, looked up to get the real topic and
 * consumer id. In native mode no ONS consumer is built: each group is put in the static
 * nativeTopics map under its resolved topic, and a NativeMqListener is started after all groups
 * are processed.
 */
package com.quanovio.base.mq;

import com.aliyun.openservices.ons.api.Consumer;
import com.aliyun.openservices.ons.api.ONSFactory;
import com.quanovio.base.cache.CacheService;
import com.quanovio.base.mq.bo.MqSubScribeSingleBO;
import com.quanovio.base.mq.interfce.MqCunsumer;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class MqCunsumerSubscribe implements ApplicationContextAware {
    private static final Logger log = LoggerFactory.getLogger(MqCunsumerSubscribe.class);
    /**
     * Captured once at construction, so a log level changed later does not switch the debug output
     * here on or off.
     */
    private final boolean isDebugEnabled = log.isDebugEnabled();
    /**
     * Reflection cache for invokeMethod, keyed by the service's toString plus the method name; it
     * is static, so all instances share it.
     */
    private static Map<String, Method> localMethods = new HashMap<>();
    private CacheService cacheService;
    private Properties props;
    public void setCacheService(CacheService cacheService) {
        this.cacheService = cacheService;
    }
    private boolean nativeOns = false;

    /**
     * Static, and filled only when the context has an "isIntfaceProject" bean asking for
     * exclusion; it stays null otherwise, which startConsumer treats as excluding nothing.
     */
    private static Set<String> excludeConsumerSet = null;
    private static Set<String> excludeReconsumeTimesTopicSet = null;
    /**
     * Maps a resolved topic value to the consumers subscribed to it; it is filled only in native
     * mode.
     */
    public static Map<String, List<MqCunsumer>> nativeTopics = new HashMap<>();

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
            cacheService = applicationContext.getBean("cacheService", CacheService.class);
            props = applicationContext.getBean("propertyConfigurer", Properties.class);


            // 如果当前应用是接口应用,排除不加载部分消息监听
            if (applicationContext.containsBean("isIntfaceProject")) {
                ProjectNameUtils pro = applicationContext.getBean("isIntfaceProject", ProjectNameUtils.class);
                if (pro.isNeedExcludeMqConsumer()) {
                    // With the default "" the split yields one empty entry, which never matches
                    // because startConsumer returns earlier for a blank consumer id.
                    String[] excludeConsumers = props.getProperty("INTERFACE_MQ_CONSUMER", "").split(",");
                    excludeConsumerSet = new HashSet<>(excludeConsumers.length);
                    for (String excludeConsumer : excludeConsumers) {
                        excludeConsumerSet.add(excludeConsumer.trim());
                    }
                }
            }


            String accessKey = props.getProperty("ons.AccessKey");
            String secretKey = props.getProperty("ons.SecretKey");
            String namesrvAddr = props.getProperty("mq.NAMESRV_ADDR");
            String oNSAddr = props.getProperty("mq.ONSAddr");
            String maxReconsumeTimes = props.getProperty("mq.MAX_RECONSUME_TIMES");
            String excludeReconsumeTimesTopic = props.getProperty("mq.EXCLUDE_RECONSUME_TIMES_TOPIC", "");
            if (isDebugEnabled) {
                log.debug("excludeReconsumeTimesTopic=[" + excludeReconsumeTimesTopic + "]");
            }
            if(StringUtils.isNotEmpty(excludeReconsumeTimesTopic)) {
                String[] excludeReconsumeTimesTopicArry = excludeReconsumeTimesTopic.split(",");
                excludeReconsumeTimesTopicSet = new HashSet<>(excludeReconsumeTimesTopicArry.length);
                for (String excludeTopic : excludeReconsumeTimesTopicArry) {
                    excludeReconsumeTimesTopicSet.add(excludeTopic.trim());
                }
            }
            
            if (isDebugEnabled) {
                log.debug("namesrvAddr=" + namesrvAddr);
                log.debug("oNSAddr=" + oNSAddr);
                log.debug("maxReconsumeTimes=" + maxReconsumeTimes);
            }
            
            // parseBoolean gives false when "ons.native" is absent, so ONS consumers are the
            // default.
            nativeOns = Boolean.parseBoolean(props.getProperty("ons.native"));
            

            Map<String, MqCunsumer> mqMap = applicationContext.getBeansOfType(MqCunsumer.class);
            Map<String, List<MqCunsumer>> mqMapList = new HashMap<String, List<MqCunsumer>>();
            // Consumers are grouped by the topic key, not the resolved topic, so two keys whose
            // values are the same topic produce two groups.
            for (String key : mqMap.keySet()) {
                MqCunsumer mqc = mqMap.get(key);
                //以topic分类
                MqSubScribeSingleBO mqBO = mqc.subscribe();
                if (mqMapList.get(mqBO.getTopic()) == null) {
                    List<MqCunsumer> mqList = new ArrayList<>();
                    mqList.add(mqc);
                    mqMapList.put(mqBO.getTopic(), mqList);
                } else {
                    mqMapList.get(mqBO.getTopic()).add(mqc);
                }
            }
            for (String key : mqMapList.keySet()) {
                List<MqCunsumer> mqcList = mqMapList.get(key);
                // Catching Throwable per group means a failing group, such as one with a
                // non-numeric thread count, is logged and the remaining groups still start.
                try{
                    startConsumer(accessKey, secretKey, namesrvAddr, oNSAddr, maxReconsumeTimes, mqcList);
                }catch (Throwable e) {
                    log.error(e.getMessage(), e);
                }
            }
            // Runs after the loop, so nativeTopics already holds every group registered by
            // startConsumer when the listener starts.
            if (nativeOns) {
                NativeMqListener mql = new NativeMqListener(cacheService);
                mql.start();
            }
    }

    /**
     * 因为消息的订阅topic使用的是配置文件的值
     */
    private void startConsumer(String accessKey, String secretKey, String namesrvAddr, String oNSAddr, String maxReconsumeTimes, List<MqCunsumer> mqcList) {
    	// An empty group is dropped. So is a group whose first member's subscribe() has a blank
    	// consumer id, topic or tag, even if later members are filled in.
    	if(mqcList== null || mqcList.size()<=0) {
    		return ;
    	}
    	 MqSubScribeSingleBO mqBO = mqcList.get(0).subscribe();
		 if (mqBO == null || StringUtils.isBlank(mqBO.getConsumerId())
		         		|| StringUtils.isBlank(mqBO.getTopic()) || StringUtils.isBlank(mqBO.getTag())) {
		         	return ;
		         }
		 
        // Matches the trimmed consumer id key, not its resolved value, against the exclusion set.
        if (excludeConsumerSet!=null && excludeConsumerSet.contains(mqBO.getConsumerId().trim())) {
            if (isDebugEnabled) {
                log.debug("排除的ConsumerId=" + mqBO.getConsumerId());
            }
            return;
        }

        Properties properties = new Properties();
        // The BO's topic is a property name whose trimmed value is the real topic; a missing value
        // is only logged and processing continues.
        String topic = props.getProperty(mqBO.getTopic());
        if (StringUtils.isNotBlank(topic)) {
            topic = topic.trim();
        } else {
            log.error("topic为" + mqBO.getTopic() + "的消息主题配置不正确！请配置！");
        }


        // The retry limit is applied unless the exclusion set is non-empty and contains this topic
        // key; e.g. with "mq.EXCLUDE_RECONSUME_TIMES_TOPIC=T1" and key "T1", no maxReconsumeTimes
        // is set.
        if ((!CollectionUtils.isNotEmpty(excludeReconsumeTimesTopicSet) || !excludeReconsumeTimesTopicSet.contains(mqBO.getTopic().trim()))) {
            if (StringUtils.isNotBlank(maxReconsumeTimes)) {
                properties.put("maxReconsumeTimes", maxReconsumeTimes);
            }
        }
			
		
        // Native mode stops here, before the consumer id, credentials and thread count are
        // resolved, since no ONS consumer is created.
        if (nativeOns) {
            nativeTopics.put(topic, mqcList);
            return;
        }
        
    	
        String consumerId = props.getProperty(mqBO.getConsumerId());
        if (StringUtils.isNotBlank(consumerId)) {
            consumerId = consumerId.trim();
        } else {
            log.error("消费者id为" + mqBO.getConsumerId() + "的消费者配置不正确！请配置！");
        }
        properties.put("ConsumerId", consumerId);

        if (StringUtils.isNotBlank(accessKey)) {
            properties.put("AccessKey", accessKey);
        }
        if (StringUtils.isNotBlank(secretKey)) {
            properties.put("SecretKey", secretKey);
        }
        if (StringUtils.isNotBlank(namesrvAddr)) {
            properties.put("NAMESRV_ADDR", namesrvAddr);
        }
        if (StringUtils.isNotBlank(oNSAddr)) {
            properties.put("ONSAddr", oNSAddr);
        }
        // Per-consumer thread count from "<consumerIdKey>_THREAD_NUMS"; e.g.
        // "ORDER_CID_THREAD_NUMS=8" gives 8, and an absent or blank value gives 5.
        String consumeThreadNumsStr = props.getProperty(mqBO.getConsumerId() + "_THREAD_NUMS");
        if (StringUtils.isNotBlank(consumeThreadNumsStr)) {
            int consumeThreadNums = Integer.parseInt(consumeThreadNumsStr.trim());
            properties.put("ConsumeThreadNums", consumeThreadNums);
        } else {
            properties.put("ConsumeThreadNums", 5);
        }
        Consumer consumer = ONSFactory.createConsumer(properties);
        String tag = "";
        for (MqCunsumer mqcu : mqcList) {
            MqSubScribeSingleBO mgbo = mqcu.subscribe();
            // Joins every member's tag into one subscription expression: tags "A" and "B" build
            // "A||B||", and the substring below drops the trailing "||" to give "A||B".
            tag = tag + mgbo.getTag() + "||";
        }
        tag = tag.substring(0, tag.length() - 2);
        // A single listener receives the whole group together with the first member's tag.
        consumer.subscribe(topic, tag, new MqMessageListener(cacheService, mqcList, mqBO.getTag()));
        // the secret key is kept out of the logged consumer info
        Properties logProperties = (Properties) properties.clone();
        logProperties.remove("SecretKey");
        log.info("consumerInfo=" + logProperties.toString() + ", topic=" + topic + ", tag=" + tag);
        System.out.println("consumerInfo=" + logProperties.toString() + ", topic=" + topic + ", tag=" + tag);
        // start() comes last, after subscribe, so the consumer begins with its subscription in
        // place.
        consumer.start();
    }


    /**
     * 反射调用方法
     *
     * @param service    接口
     * @param methodName 方法
     * @param args       参数
     * @throws Exception
     */
    private void invokeMethod(Object service, String methodName, Object args) throws Exception {
        // On a cache miss, scans the declared methods of the runtime class and caches the first
        // whose name matches; overloads are not told apart, and inherited methods are not part of
        // the scan.
        Method method = localMethods.get(service + methodName);
        if (method == null) {
            Class<?> c = service.getClass();
            Method[] declaredMethods = c.getDeclaredMethods();
            for (Method m : declaredMethods) {
                if (methodName.equals(m.getName())) {
                    localMethods.put(service + methodName, m);
                    method = m;
                    break;
                }
            }
        }
        method.invoke(service, args);
    }

}
