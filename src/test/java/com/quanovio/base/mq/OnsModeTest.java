/*
 * Exercises ONS mode against brokers started by RocketMqLauncher. It checks the consumer-group
 * start log and tag routing, producer pool reuse and the pipe-separated producer record, and
 * transactional commit versus rollback. It also checks which consumer groups are skipped and the
 * error record of a failing consumer. The brokers and the logback capture are set up before the
 * shared context is built. All assertions read captured log text or the static RECEIVED queue.
 */
package com.quanovio.base.mq;

import static com.quanovio.base.mq.MqTestSupport.answer;
import static com.quanovio.base.mq.MqTestSupport.lines;
import static com.quanovio.base.mq.MqTestSupport.received;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import com.aliyun.openservices.ons.api.Action;
import com.aliyun.openservices.ons.api.ConsumeContext;
import com.aliyun.openservices.ons.api.Message;
import com.aliyun.openservices.ons.api.Producer;
import com.aliyun.openservices.ons.api.SendResult;
import com.aliyun.openservices.ons.api.transaction.TransactionProducer;
import com.aliyun.openservices.ons.api.transaction.TransactionStatus;
import com.quanovio.base.mq.interfce.MqCunsumer;
import com.quanovio.base.mq.util.LogUtils;
import com.quanovio.base.mq.util.MQLogger;
import com.quanovio.base.util.SerializeUtils;
import com.quanovio.example.MqExample;
import com.quanovio.stubs.RocketMqLauncher;

import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * ONS mode: the test context against the RocketMQ stand-in.
 */
public class OnsModeTest {
    private static final String TOPIC = "EXAMPLE_TOPIC";
    private static ClassPathXmlApplicationContext context;
    private static ListAppender<ILoggingEvent> logs;

    @BeforeClass
    public static void start() throws Exception {
        // Both topics used by the test context must exist before its consumers and producers
        // start.
        RocketMqLauncher.start("127.0.0.1:9876", TOPIC, "OTHER_TOPIC");
        System.setProperty("ons.native", "false");
        // Captures the group start lines and the MQ records in a single appender.
        logs = MqTestSupport.capture(MqCunsumerSubscribe.class, MQLogger.class);
        context = new ClassPathXmlApplicationContext("mq-test.xml");
    }

    @AfterClass
    public static void stop() {
        context.close();
    }

    @Test
    public void consumerGroupStartsAndRunsTheConsumerOfTheMessagesTag() throws Exception {
        // The trailing comma keeps longer topic names that begin with EXAMPLE_TOPIC from matching.
        // Exactly one group start is expected for the topic.
        List<String> started = lines(logs, "topic=" + TOPIC + ",");
        assertEquals(1, started.size());
        assertTrue(started.get(0), started.get(0).matches(".*ConsumerId=CID_EXAMPLE.*"));
        assertTrue(started.get(0), started.get(0).matches(".*maxReconsumeTimes=3.*"));
        // The group subscribes to its consumers' tags joined by "||", here "TagA||TagB", at the
        // end of the line.
        assertTrue(started.get(0), started.get(0).matches(".*ConsumeThreadNums=2.*tag=TagA\\|\\|TagB"));

        Message msg = new Message(TOPIC, "TagB", SerializeUtils.serialize("ons b"));
        String msgId = context.getBean(MqProducerPool.class).getProducer(TOPIC).send(msg).getMessageId();
        // Broker delivery can be slow, so the wait is up to 30 s.
        assertTrue(received("consumer of TagB received [TagB] ons b", 30000));
        // Gives the TagA consumer time to receive the message wrongly before asserting that it did
        // not.
        Thread.sleep(300);
        assertFalse(MqExample.RECEIVED.contains("consumer of TagA received [TagB] ons b"));
        // Selects records by the consumer id, topic, tag, empty field and message id.
        List<String> records = lines(logs, "|CID_EXAMPLE|" + TOPIC + "|TagB||" + msgId);
        // Two records are expected for the one consumer that ran.
        assertEquals(2, records.size());
        // The two records differ in the field after "2": 1 in the first and 2 in the second.
        assertTrue(records.get(0), records.get(0).contains("PrintingConsumer.execute|2|1|"));
        assertTrue(records.get(1), records.get(1).contains("PrintingConsumer.execute|2|2|"));
    }

    @Test
    public void producerPoolHandsOutStartedProducerAndFeedsTheProducerRecord() {
        MqProducerPool pool = context.getBean(MqProducerPool.class);
        Producer producer = pool.getProducer(TOPIC);
        assertTrue(producer.isStarted());
        // The synchronized getter must hand out the very same instance.
        assertSame(producer, pool.getSynProducer(TOPIC));

        // No consumer subscribes to TagC, so this message is only sent and logged.
        Message msg = new Message(TOPIC, "TagC", SerializeUtils.serialize("nobody's"));
        SendResult result = producer.send(msg);
        LogUtils.printMQProducerLog("Sender", "send", msg, "nobody's");
        String record = lines(logs, "Sender.send").get(0);
        // Pins the whole record: two empty fields, caller and method, "1|1|1.1", two numbers, the
        // producer id, topic and tag, an empty field, the message id, four empty fields, the
        // quoted body, and a trailing pipe.
        assertTrue(record, record.matches("\\|\\|Sender\\.send\\|1\\|1\\|1\\.1\\|\\d+\\|\\d+\\|PID_EXAMPLE\\|" + TOPIC
                + "\\|TagC\\|\\|" + result.getMessageId() + "\\|\\|\\|\\|\"nobody's\"\\|"));
    }

    @Test
    public void committedTransactionIsDeliveredAndRolledBackIsNot() throws Exception {
        MqTranProducerPool pool = context.getBean(MqTranProducerPool.class);
        TransactionProducer producer = pool.getTransactionProducer(TOPIC);
        // The transactional pool also hands out one shared instance per topic.
        assertSame(producer, pool.getSynTransactionProducer(TOPIC));
        try {
            producer.send(new Message(TOPIC, "TagA", SerializeUtils.serialize("rolled back")),
                    answer(TransactionStatus.RollbackTransaction), null);
            fail("a rollback is reported to the sender");
        } catch (RuntimeException expected) {
            // as ons-client does
        }
        producer.send(new Message(TOPIC, "TagA", SerializeUtils.serialize("committed")),
                answer(TransactionStatus.CommitTransaction), null);
        assertTrue(received("consumer of TagA received [TagA] committed", 30000));
        // Waits a further second so that a delivered rolled-back message would have arrived before
        // the check.
        Thread.sleep(1000);
        assertFalse(MqExample.RECEIVED.contains("consumer of TagA received [TagA] rolled back"));
    }

    @Test
    public void groupsThatAreExcludedOrLackATagDoNotStartAndTheOthersDo() {
        // Groups whose records never mention CID_IFACE or UNTAGGED did not start.
        assertEquals(0, lines(logs, "CID_IFACE").size());
        assertEquals(0, lines(logs, "UNTAGGED").size());
        // OTHER_TOPIC must start exactly once.
        List<String> other = lines(logs, "topic=OTHER_TOPIC,");
        assertEquals(1, other.size());
        // the topic key is in mq.EXCLUDE_RECONSUME_TIMES_TOPIC; <consumerIdKey>_THREAD_NUMS is not set
        assertFalse(other.get(0), other.get(0).contains("maxReconsumeTimes"));
        assertTrue(other.get(0), other.get(0).contains("ConsumeThreadNums=5"));
    }

    @Test
    public void failingConsumerAnswersReconsumeLaterWithAnErrorRecord() {
        // The failing bean forms a group of one.
        List<MqCunsumer> group = Collections.singletonList(context.getBean("failingConsumer", MqCunsumer.class));
        Message msg = new Message("OTHER_TOPIC", "TagO", SerializeUtils.serialize("bad"));
        // A fixed id lets the records of this message be found.
        msg.setMsgID("failing-1");
        // The listener is built directly and driven without a broker. The cache may be null
        // because consume never uses it.
        assertEquals(Action.ReconsumeLater, new MqMessageListener(null, group, "TagO").consume(msg, new ConsumeContext()));
        // Index 1 is the error record, which follows the start record with the same id.
        String record = lines(logs, "|failing-1|").get(1);
        // The field after "2" is 0 in the error record.
        assertTrue(record, record.contains("FailingConsumer.execute|2|0|1.1|"));
        assertTrue(record, record.contains("|CID_OTHER|OTHER_TOPIC|TagO|"));
        // The record carries the exception's text from the stack trace.
        assertTrue(record, record.contains("ResourceException: rejected bad"));
    }
}
