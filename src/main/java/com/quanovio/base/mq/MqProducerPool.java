/*
 * Builds one started message producer per configured topic and hands them out by topic name. init
 * reads the credentials and server addresses from propertyConfigurer and gathers the producer
 * declarations of every MqProduceService bean in the application context. It then resolves each
 * declaration's topic and producer id through the same properties and starts either a cache-backed
 * NativeOnsProductor or an ONS producer. setPropertyConfigurer and setApplicationContext must run
 * before init, and native mode also needs setCacheService. getProducer and getSynProducer read the
 * resulting map under the instance lock, and getSynProducer can rebuild a missing entry from the
 * settings init saved.
 */
package com.quanovio.base.mq;

import com.aliyun.openservices.ons.api.ONSFactory;
import com.aliyun.openservices.ons.api.Producer;
import com.quanovio.base.cache.CacheService;
import com.quanovio.base.mq.bo.MqProduceSingleBO;
import com.quanovio.base.mq.interfce.MqProduceService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

//相当于ONS服务端的Producer集群
public class MqProducerPool implements ApplicationContextAware {
    private static final Logger log = LoggerFactory.getLogger(MqProducerPool.class);
    private Properties propertyConfigurer;

    /**
     * Keyed by the resolved topic value. If two declarations resolve to the same topic, the last
     * one stored replaces the earlier producer, which stays started.
     */
    private Map<String, Producer> producers = new HashMap<String, Producer>();
    // 是否本地消费者监听方式
    private boolean nativeOns = false;
    private CacheService cacheService;
    /**
     * Filled only in non-native mode, with the exact settings each ONS producer was built from, so
     * that getSynProducer can recreate it.
     */
    private Map<String, Properties> producerProperties = new HashMap<String, Properties>();

    /**
     * Static, so it is shared by every pool instance. It maps each resolved topic to its trimmed
     * producer id, which can be null.
     */
    public static final Map<String, String> producerIds = new HashMap<String, String>();
    ApplicationContext applicationContext;

    public void setPropertyConfigurer(
            Properties propertyConfigurer) {
        this.propertyConfigurer = propertyConfigurer;
    }

    public Properties getPropertyConfigurer() {
        return propertyConfigurer;
    }
    public boolean isNativeOns() {
        return nativeOns;
    }
    public void setCacheService(CacheService cacheService) {
        this.cacheService = cacheService;
    }

    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    public void init() {
        String accessKey = propertyConfigurer.getProperty("ons.AccessKey");
        String secretKey = propertyConfigurer.getProperty("ons.SecretKey");
        String namesrvAddr = propertyConfigurer.getProperty("mq.NAMESRV_ADDR");
        String oNSAddr = propertyConfigurer.getProperty("mq.ONSAddr");
        // Parsed case-insensitively, so any value other than "true", including a missing key,
        // keeps the ONS path.
        nativeOns = Boolean.parseBoolean(propertyConfigurer.getProperty("ons.native", "false"));

        // Declarations are first collected into proMap keyed by their topic property key, so a key
        // declared by several services keeps only the last declaration seen.
        Map<String, MqProduceService> mqMap = applicationContext.getBeansOfType(MqProduceService.class);
        Map<String, MqProduceSingleBO> proMap = new HashMap<String, MqProduceSingleBO>();
        List<MqProduceSingleBO> msList;
        for (String key : mqMap.keySet()) {
            MqProduceService mqc = mqMap.get(key); //service
            msList = mqc.producer();
            if (msList != null) {
                for (MqProduceSingleBO ms : msList) {
                    proMap.put(ms.getTopic(), ms);
                }
            }
        }

        String topic;
        String pid;
        for (String key : proMap.keySet()) {
            MqProduceSingleBO mbo = proMap.get(key);

            // mbo.getTopic() is a property key rather than the topic itself. For example, key
            // "mq.topic.order" with value " ORDER " yields topic "ORDER".
            topic = propertyConfigurer.getProperty(mbo.getTopic());

            if(StringUtils.isNotBlank(topic)){
                topic = topic.trim();
            }else {
                // Blank topic or pid is only logged; null values then go into the maps below, and a
                // blank producer id into the properties.
                log.error("topic和pid的属性配置错误，请参照其他消息配置！");
            }
            Producer producer = null;

            pid = propertyConfigurer.getProperty(mbo.getPid());

            if(StringUtils.isNotBlank(pid)){
                pid = pid.trim();
            }else {
                log.error("topic和pid的属性配置错误，请参照其他消息配置！");
            }
            // The native producer gets none of the ONS credentials or addresses, but its producer
            // id is still recorded below.
            if (nativeOns) {
                producer = new NativeOnsProductor(cacheService);
                producer.start();
            } else {
                // A null pid becomes "" because Properties rejects null values. The credentials
                // and addresses are added only when they are non-blank, so blank ones stay absent
                // from the settings.
                Properties properties = new Properties();
                //您在控制台的“消息发布”页面创建的 Group ID
                properties.put("ProducerId", StringUtils.defaultString(pid));
                //您在控制台申请的 AccessKeyId
                if(StringUtils.isNotBlank(accessKey)){
                    properties.put("AccessKey", accessKey);
                }
                //您在控制台申请的 SecretAccessKey
                if(StringUtils.isNotBlank(secretKey)){
                    properties.put("SecretKey", secretKey);
                }
                //阿里云提供的公共应用服务器，如果自己部署消息服务器，则修改为自己的服务器
                if(StringUtils.isNotBlank(namesrvAddr)){
                    properties.put("NAMESRV_ADDR", namesrvAddr);
                }
                //阿里云提供的公共应用服务器，如果自己部署消息服务器，则修改为自己的服务器
                if(StringUtils.isNotBlank(oNSAddr)){
                    properties.put("ONSAddr", oNSAddr);
                }
                producer = ONSFactory.createProducer(properties);
                producer.start();
                producerProperties.put(topic, properties);
            }
            producerIds.put(topic, pid);
            producers.put(topic, producer);
        }
    }

    /**
     * Returns null for an unknown topic; locked like getSynProducer, which may add to the map.
     */
    public synchronized Producer getProducer(String topic) {
        return producers.get(topic);
    }

    /**
     * On a miss, this creates and starts a producer from the settings init stored for the topic
     * and caches it. The method is synchronized, so concurrent callers for one topic get the same
     * instance.
     */
    public synchronized Producer getSynProducer(String topic){
        Producer tp = producers.get(topic);
        if(null==tp){
            // 按初始化时保存的配置重新创建 Producer
            Properties properties = producerProperties.get(topic);
            tp = ONSFactory.createProducer(properties);
            tp.start();
            producers.put(topic, tp);
        }
        return tp;
    }
}
