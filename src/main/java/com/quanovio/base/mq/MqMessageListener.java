/*
 * Consumes one ONS message by deserializing its body once and running, in list order, every
 * consumer whose subscribed tag equals the message's tag. Any exception makes the broker redeliver
 * the whole message later. The thread-local trace id is cleared after each message.
 */
package com.quanovio.base.mq;

import com.aliyun.openservices.ons.api.Action;
import com.aliyun.openservices.ons.api.ConsumeContext;
import com.aliyun.openservices.ons.api.Message;
import com.aliyun.openservices.ons.api.MessageListener;
import com.quanovio.base.cache.CacheService;
import com.quanovio.base.mq.interfce.MqCunsumer;
import com.quanovio.base.mq.util.LogUtils;
import com.quanovio.base.util.SerializeUtils;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The ONS listener of one topic group: runs the group's consumers whose tag equals the message's.
 */
public class MqMessageListener implements MessageListener {
    private static final Logger log = LoggerFactory.getLogger(MqMessageListener.class);

    /**
     * The trace id of the message being consumed on this thread, set by the MQ consumer start log.
     */
    public static final ThreadLocal<String> traceIds = new ThreadLocal<String>();

    private CacheService cacheService;
    private List<MqCunsumer> mqcList;
    private String tag;

    public MqMessageListener(CacheService cacheService, List<MqCunsumer> mqcList, String tag) {
        this.cacheService = cacheService;
        this.mqcList = mqcList;
        this.tag = tag;
    }

    @Override
    public Action consume(Message message, ConsumeContext context) {
        // This is non-null only while a matching consumer is running. It decides whether a failure
        // is logged against that consumer or as a generic failure.
        String[] infos = null;
        try {
            // The body is deserialized before any consumer runs. A body that is not readable
            // therefore fails with no consumer involved, and the message is reconsumed.
            Object body = SerializeUtils.deserialize(message.getBody());
            for (MqCunsumer mqc : mqcList) {
                // Matching uses exact equality. A consumer with a null tag never matches, and
                // several consumers with the same tag all run.
                if (message.getTag().equals(mqc.subscribe().getTag())) {
                    infos = LogUtils.printMQConsumerStartLog(message, mqc, body);
                    mqc.execute(message.getTag(), body);
                    LogUtils.printMQConsumerEndLog(infos);
                    // Cleared so that a later failure outside a consumer is not blamed on the
                    // consumer that has just finished.
                    infos = null;
                }
            }
            // The message is committed even when no consumer matched its tag, so such a message is
            // dropped.
            return Action.CommitMessage;
        } catch (Exception e) {
            // 消费失败，稍后重新投递（受 maxReconsumeTimes 限制）
            if (infos != null) {
                LogUtils.printMQConsumerErrorLog(infos, e);
            } else {
                log.error("消息消费失败！msgId=" + message.getMsgID(), e);
            }
            // Any consumer failing makes the whole message come back. Consumers earlier in the
            // list that already succeeded run again on redelivery.
            return Action.ReconsumeLater;
        } finally {
            // Pool threads are reused, so clearing the trace id keeps the next message on this
            // thread from inheriting it.
            traceIds.remove();
        }
    }
}
