/*
 * Transactional producer for native mode that runs the caller's local transaction synchronously
 * and then acts on its status. A committed message is cached by a wrapped NativeOnsProductor, and
 * lifecycle calls are passed through to it. A message with any other status is never cached.
 */
package com.quanovio.base.mq;

import com.aliyun.openservices.ons.api.Message;
import com.aliyun.openservices.ons.api.SendResult;
import com.aliyun.openservices.ons.api.transaction.LocalTransactionExecuter;
import com.aliyun.openservices.ons.api.transaction.TransactionProducer;
import com.aliyun.openservices.ons.api.transaction.TransactionStatus;
import com.quanovio.base.cache.CacheService;

import java.util.Properties;

/**
 * Native mode transactional producer: runs the local transaction and hands the message to the
 * cache, as NativeOnsProductor does, only when it commits.
 */
public class NativeTransOnsProductor implements TransactionProducer {

    /**
     * This producer is created here and owned by this object. It shares the cache given to the
     * constructor.
     */
    private final NativeOnsProductor producer;

    public NativeTransOnsProductor(CacheService cacheService) {
        this.producer = new NativeOnsProductor(cacheService);
    }

    @Override
    public void start() {
        producer.start();
    }

    @Override
    public void shutdown() {
        producer.shutdown();
    }

    @Override
    public boolean isStarted() {
        return producer.isStarted();
    }

    @Override
    public boolean isClosed() {
        return producer.isClosed();
    }

    @Override
    public void updateCredential(Properties credentialProperties) {
        // 本地模式无需凭证
    }

    @Override
    public SendResult send(Message message, LocalTransactionExecuter executer, Object arg) {
        // The executer runs on the caller's thread before anything is cached, and it receives the
        // caller's arg unchanged.
        TransactionStatus status = executer.execute(message, arg);
        if (status == TransactionStatus.CommitTransaction) {
            return producer.send(message);
        }
        // 与 ONS 一样，回滚时抛出异常；未知状态的消息不投递
        if (status == TransactionStatus.RollbackTransaction) {
            // Nothing has been cached at this point, so a rolled-back message leaves no trace.
            throw new IllegalStateException("local transaction rolled back, message not sent");
        }
        // For Unknow, the result has the topic but a null message id, and no checker is consulted
        // afterwards.
        SendResult result = new SendResult();
        result.setTopic(message.getTopic());
        return result;
    }
}
