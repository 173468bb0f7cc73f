/*
 * Exercises native mode end to end over the test context. Plain and transactional sends become
 * cache entries, the consumer of the matching tag receives them, and the entries are removed
 * afterwards. Entries for a topic without consumers stay unclaimed, and a failing consumer is
 * logged once. One context, cache and producer are shared by all tests. Every consumer writes to
 * the static RECEIVED queue, so each test uses its own message texts.
 */
package com.quanovio.base.mq;

import static com.quanovio.base.mq.MqTestSupport.answer;
import static com.quanovio.base.mq.MqTestSupport.lines;
import static com.quanovio.base.mq.MqTestSupport.received;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import com.aliyun.openservices.ons.api.Message;
import com.aliyun.openservices.ons.api.Producer;
import com.aliyun.openservices.ons.api.transaction.TransactionProducer;
import com.aliyun.openservices.ons.api.transaction.TransactionStatus;
import com.quanovio.base.cache.CacheService;
import com.quanovio.base.mq.bo.MessageInfoBO;
import com.quanovio.base.util.SerializeUtils;
import com.quanovio.example.MqExample;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Native mode (ons.native=true): the test context over the in-memory cache.
 */
public class NativeModeTest {
    private static final String TOPIC = "EXAMPLE_TOPIC";
    private static ClassPathXmlApplicationContext context;
    private static ListAppender<ILoggingEvent> logs;
    private static CacheService cache;
    private static Producer producer;

    @BeforeClass
    public static void start() {
        // Must be set before the context is built so that the native producers are chosen.
        System.setProperty("ons.native", "true");
        // Attached before the context starts so that the listener's records are captured from the
        // first one onward.
        logs = MqTestSupport.capture(NativeMqListener.class);
        context = new ClassPathXmlApplicationContext("mq-test.xml");
        cache = context.getBean("cacheService", CacheService.class);
        producer = context.getBean(MqProducerPool.class).getProducer(TOPIC);
    }

    @AfterClass
    public static void stop() {
        context.close();
    }

    @Test
    public void messageGoesThroughTheCacheToTheConsumerOfItsTag() throws Exception {
        assertTrue(producer instanceof NativeOnsProductor);
        // Expects two consumers registered under the topic in MqCunsumerSubscribe.nativeTopics.
        assertEquals(2, MqCunsumerSubscribe.nativeTopics.get(TOPIC).size());
        // The cache key is rebuilt from the returned id with the same prefix NativeOnsProductor
        // uses.
        String key = "LOCALMQ_" + producer.send(new Message(TOPIC, "TagA", SerializeUtils.serialize("native a"))).getMessageId();
        assertTrue(received("consumer of TagA received [TagA] native a", 5000));
        // Only the consumer whose tag equals the message's should run.
        assertFalse(MqExample.RECEIVED.contains("consumer of TagB received [TagA] native a"));
        // Gives the entry time to be removed after consumption before checking that it is gone.
        Thread.sleep(200);
        assertNull(cache.get(key, MessageInfoBO.class));
    }

    @Test
    public void messageOfATopicWithoutConsumerStaysForALaterPass() throws Exception {
        // After 1.5 s the entry for a topic with no consumer must still exist with a null
        // consumerStatus.
        String key = "LOCALMQ_" + producer.send(new Message("NO_CONSUMER_TOPIC", "TagA", SerializeUtils.serialize("kept"))).getMessageId();
        Thread.sleep(1500);
        assertTrue(cache.getkeys("LOCALMQ_*").contains(key));
        assertNull(cache.get(key, MessageInfoBO.class).getConsumerStatus());
    }

    @Test
    public void consumerThatFailsIsLoggedAndItsMessageDeleted() throws Exception {
        // The test context's consumer for OTHER_TOPIC and TagO is expected to fail on this
        // message.
        String key = "LOCALMQ_" + producer.send(new Message("OTHER_TOPIC", "TagO", SerializeUtils.serialize("bad"))).getMessageId();
        Thread.sleep(1500);
        assertNull(cache.get(key, MessageInfoBO.class));
        // Exactly one failure record is expected, so the message is not retried, and its entry
        // must still be deleted.
        assertEquals(1, lines(logs, "业务执行失败").size());
    }

    @Test
    public void committedTransactionIsDeliveredAndRolledBackIsNot() throws Exception {
        TransactionProducer tp = context.getBean(MqTranProducerPool.class).getTransactionProducer(TOPIC);
        try {
            // A rollback surfaces as a RuntimeException; NativeTransOnsProductor throws
            // IllegalStateException.
            tp.send(new Message(TOPIC, "TagB", SerializeUtils.serialize("native rolled back")),
                    answer(TransactionStatus.RollbackTransaction), null);
            fail("a rollback is reported to the sender");
        } catch (RuntimeException expected) {
            // as ons-client does
        }
        // Unknow yields a result with a null message id.
        assertNull(tp.send(new Message(TOPIC, "TagB", SerializeUtils.serialize("native unknown")),
                answer(TransactionStatus.Unknow), null).getMessageId());
        tp.send(new Message(TOPIC, "TagB", SerializeUtils.serialize("native committed")),
                answer(TransactionStatus.CommitTransaction), null);
        assertTrue(received("consumer of TagB received [TagB] native committed", 5000));
        // After the committed message arrives, this wait gives any wrongly delivered rolled-back
        // or unknown message time to show up before the negative checks.
        Thread.sleep(700);
        assertFalse(MqExample.RECEIVED.toString().contains("native rolled back"));
        assertFalse(MqExample.RECEIVED.toString().contains("native unknown"));
    }
}
