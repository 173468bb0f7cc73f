/*
 * Runs as an endless background thread that, about every 600 ms, scans the cache for LOCALMQ_*
 * entries and dispatches each unclaimed message to the consumers registered for its topic and tag.
 * Any exception from a pass, or from the sleep, is logged and the loop keeps going.
 */
package com.quanovio.base.mq;

import com.quanovio.base.cache.CacheService;
import com.quanovio.base.mq.bo.MessageInfoBO;
import com.quanovio.base.mq.bo.MqConstants;
import com.quanovio.base.mq.exception.ResourceException;
import com.quanovio.base.mq.interfce.MqCunsumer;
import com.quanovio.base.util.SerializeUtils;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NativeMqListener extends Thread{
	private static final Logger log = LoggerFactory.getLogger(NativeMqListener.class);
	/**
	 * Static and filled lazily from MqCunsumerSubscribe.nativeTopics when the first unclaimed
	 * message arrives, so all listener instances share it.
	 */
	public static Map<String, List<MqCunsumer>> nativeTopics = null;
	public CacheService cacheService;

	public NativeMqListener(CacheService cacheService){
		this.cacheService = cacheService;
	}

	@Override
	public void run(){
		while (true) {
			try {
				doBusi();
			}catch (Exception e){
				log.error("本地消费者模式下出现异常了！请检查错误！", e);
			}
			try{
				Thread.sleep(600);
			}catch (InterruptedException e){
				log.error("线程sleep异常！", e);
			}
		}
	}

	private void doBusi(){
		Set<String> keys = cacheService.getkeys("LOCALMQ_*");
		for(String key:keys){
			MessageInfoBO msgbo = cacheService.get(key, MessageInfoBO.class);
			// A null consumer status means no pass has claimed the message yet. Writing the status
			// back before dispatch lets later scans skip it while it is being handled.
			if(msgbo != null && msgbo.getConsumerStatus() == null){
				msgbo.setConsumerStatus(MqConstants.CONSUMER_STATUS_UPDATE);
				cacheService.put(key, msgbo);
				String topic = msgbo.getTopic();
				if(nativeTopics == null){
					nativeTopics = MqCunsumerSubscribe.nativeTopics;
				}
				List<MqCunsumer> mqcList = nativeTopics.get(topic);
				// With no consumers for the topic, the claim is undone and the entry is left in
				// the cache. The continue skips the delete, so a later pass retries the message.
				if(mqcList == null){
					msgbo.setConsumerStatus(null);
					cacheService.put(key, msgbo);
					continue;
				}
				try{
					for (MqCunsumer mqc : mqcList) {
						// Only consumers whose subscribed tag exactly equals the message tag run.
						// A null message tag throws here, the exception is logged as a system
						// error, and the entry is still deleted.
						if (msgbo.getTag().equals(mqc.subscribe().getTag())) {
							mqc.execute(msgbo.getTag(), SerializeUtils.deserialize(msgbo.getBody()));
						}
					}
				}catch (ResourceException e) {
					log.error("业务执行失败！消息消费失败！请检查错误", e);
				}catch (Exception e){
					log.error("系统异常!消息消费失败！请检查错误", e);
				}finally{
					cacheService.delete(key); // 无论如何，出现异常或没任何影响，Message都要消除
				}
			}
		}
	}
}
