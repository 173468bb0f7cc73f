/*
 * Builds and holds one transaction producer per topic for the MqProduceService beans in the Spring
 * context. init() must run after the properties, checker, cache service and context have been
 * injected. It collects each bean's producer() entries by topic key and resolves the real topic
 * and producer id from the properties. It then starts either an ONS transaction producer or, when
 * "ons.native" is true, a NativeTransOnsProductor. Callers fetch producers by resolved topic, and
 * getSynTransactionProducer can rebuild a missing ONS producer from the settings saved by init.
 */
package com.quanovio.base.mq;

import com.aliyun.openservices.ons.api.ONSFactory;
import com.aliyun.openservices.ons.api.transaction.LocalTransactionChecker;
import com.aliyun.openservices.ons.api.transaction.TransactionProducer;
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

public class MqTranProducerPool implements ApplicationContextAware{
	private static final Logger log = LoggerFactory.getLogger(MqTranProducerPool.class);

    /**
     * Maps a resolved topic value to its started producer; both getters hold this instance's lock
     * while reading or writing it.
     */
    private Map<String, TransactionProducer> producers = new HashMap<>();
    private LocalTransactionChecker localTransactionChecker;
    private Properties propertyConfigurer;
    private boolean nativeOns = false;
    ApplicationContext applicationContext;
    private CacheService cacheService;
    /**
     * Connection settings per resolved topic, kept only for ONS producers so that a producer can
     * be recreated later.
     */
    private Map<String, Properties> producerProperties = new HashMap<>();

    public void setLocalTransactionChecker(LocalTransactionChecker localTransactionChecker) {
        this.localTransactionChecker = localTransactionChecker;
    }

    public void setPropertyConfigurer(Properties propertyConfigurer) {
        this.propertyConfigurer = propertyConfigurer;
    }
    public Properties getPropertyConfigurer(){
    	return this.propertyConfigurer;
    }
    
    public boolean isNativeOns() {
    	return this.nativeOns;
    }

    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    public void setCacheService(CacheService cacheService) {
        this.cacheService = cacheService;
    }
    public void init() {
    	
        String accessKey = propertyConfigurer.getProperty("ons.AccessKey");
        String secretKey = propertyConfigurer.getProperty("ons.SecretKey");
        String namesrvAddr = propertyConfigurer.getProperty("mq.NAMESRV_ADDR");
        String oNSAddr = propertyConfigurer.getProperty("mq.ONSAddr");
        nativeOns = Boolean.parseBoolean(propertyConfigurer.getProperty("ons.native"));
        
            // getBeansOfType needs the context from setApplicationContext, so init must not run
            // before it.
            Map<String, MqProduceService> mqMap = applicationContext.getBeansOfType(MqProduceService.class);
            Map<String, MqProduceSingleBO> proMap = new HashMap<String, MqProduceSingleBO>();
            for (String key : mqMap.keySet()) {
                MqProduceService mqc = mqMap.get(key);
                List<MqProduceSingleBO> msList = mqc.producer();
                if (msList != null) {
                    for (MqProduceSingleBO ms : msList) {
                        // Keyed by topic key: when two entries share a key, the one seen last wins
                        // and only one producer is made for that key.
                        proMap.put(ms.getTopic(), ms);
                    }
                }
            }
            for (String key : proMap.keySet()) {
                MqProduceSingleBO mbo = proMap.get(key);
                // A missing topic value is only logged, and the loop goes on to create the
                // producer anyway.
                String topic = propertyConfigurer.getProperty(mbo.getTopic());

                if (StringUtils.isNotBlank(topic)) {
                    topic = topic.trim();
                }else{
                    log.error("topic和pic的属性配置错误，请参照其他消息配置！{PID:" + mbo.getPid() + ",TOPIC:" + mbo.getTopic() + "}");
                }
                TransactionProducer producer = null;
                // Native producers use neither the pid nor the credentials, and they get no entry
                // in producerProperties.
                if (nativeOns) {
                    producer = new NativeTransOnsProductor(this.cacheService);
                    producer.start();
                } else {
                    String pid = propertyConfigurer.getProperty(mbo.getPid());

                    if (StringUtils.isNotBlank(pid)) {
                        pid = pid.trim();
                    }else{
                        log.error("topic和pic的属性配置错误，请参照其他消息配置！{PID:" + mbo.getPid() + ",TOPIC:" + mbo.getTopic() + "}");
                    }

                    Properties properties = new Properties();
                    // defaultString turns a missing pid into "", so the ProducerId entry is always
                    // present.
                    properties.put("ProducerId", StringUtils.defaultString(pid));//您在控制台创建的Producer ID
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
                    // The same checker instance is shared by every ONS producer built here.
                    producer = ONSFactory.createTransactionProducer(properties, localTransactionChecker);
                    producer.start();
                    producerProperties.put(topic, properties);
                }

                producers.put(topic, producer);
            }

    }

    /**
     * Locked like getSynTransactionProducer; returns null for a topic that init() did not register.
     */
    public synchronized TransactionProducer getTransactionProducer(String topic) {
        return producers.get(topic);
    }
    
    /**
     * Returns the cached producer. On a miss, it builds one from the Properties that init stored
     * for that topic, starts it and caches it. Being synchronized, two callers cannot both create
     * a producer for the same topic.
     */
    public synchronized TransactionProducer getSynTransactionProducer(String topic) {
    	TransactionProducer tp = producers.get(topic);
    	if(tp==null) {
    		Properties properties =  producerProperties.get(topic);
    		tp = ONSFactory.createTransactionProducer(properties, localTransactionChecker);
    		tp.start();
    		producers.put(topic, tp);
    	}
    	
    	return tp;
    }
}
