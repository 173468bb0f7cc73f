/*
 * Producer for native mode that turns every send into a cache entry keyed by a random id, with no
 * broker involved. The three send variants all end in the same synchronous put. The started and
 * closed flags only report lifecycle state, and send does not consult them.
 */
package com.quanovio.base.mq;

import com.aliyun.openservices.ons.api.Message;
import com.aliyun.openservices.ons.api.Producer;
import com.aliyun.openservices.ons.api.SendCallback;
import com.aliyun.openservices.ons.api.SendResult;
import com.quanovio.base.cache.CacheService;
import com.quanovio.base.mq.bo.MessageInfoBO;

import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ExecutorService;

/**
 * Native mode producer: puts each message into the cache under a LOCALMQ_ key, where
 * NativeMqListener picks it up, instead of sending it to ONS.
 */
public class NativeOnsProductor implements Producer {
    private static final String KEY_PREFIX = "LOCALMQ_";

    private final CacheService cacheService;
    /**
     * These flags are volatile so that a start or shutdown on one thread is seen by others.
     */
    private volatile boolean started = false;
    private volatile boolean closed = false;

    public NativeOnsProductor(CacheService cacheService) {
        this.cacheService = cacheService;
    }

    @Override
    public void start() {
        started = true;
        closed = false;
    }

    @Override
    public void shutdown() {
        started = false;
        closed = true;
    }

    @Override
    public boolean isStarted() {
        return started;
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    @Override
    public void updateCredential(Properties credentialProperties) {
        // 本地模式无需凭证
    }

    @Override
    public SendResult send(Message message) {
        // The id is a random UUID with its dashes removed, giving 32 hex characters. It serves as
        // both the message id and the suffix of the cache key.
        String msgId = UUID.randomUUID().toString().replace("-", "");
        MessageInfoBO msgbo = new MessageInfoBO();
        msgbo.setTopic(message.getTopic());
        // consumerStatus is left null, which marks the cached message as not yet claimed.
        msgbo.setTag(message.getTag());
        msgbo.setBody(message.getBody());
        cacheService.put(KEY_PREFIX + msgId, msgbo);
        // The id is set on the caller's Message, so code that logs the message after send sees it.
        message.setMsgID(msgId);

        // The result carries only the id and the topic.
        SendResult result = new SendResult();
        result.setMessageId(msgId);
        result.setTopic(message.getTopic());
        return result;
    }

    @Override
    public void sendOneway(Message message) {
        // One-way sends are just synchronous sends whose result is discarded.
        send(message);
    }

    @Override
    public void sendAsync(Message message, SendCallback sendCallback) {
        // The callback runs on the caller's thread before sendAsync returns. If send throws, the
        // exception reaches the caller and onException is not called.
        sendCallback.onSuccess(send(message));
    }

    @Override
    public void setCallbackExecutor(ExecutorService callbackExecutor) {
        // sendAsync reports on the caller's thread
    }
}
