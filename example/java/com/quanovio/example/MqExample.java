/*
 * Starts the Spring context "mq-example.xml" in ONS or native mode, sends one plain message per
 * TAG TEXT pair and then one committed transactional message, and waits for as many receipts as
 * messages sent. PrintingConsumer, Topics and Checker are the beans that context wires in. Each
 * consumer appends its printed line to the shared RECEIVED queue, which main drains to count
 * deliveries. The exit status is 0 only when every sent message came back.
 */
package com.quanovio.example;

import com.aliyun.openservices.ons.api.Message;
import com.aliyun.openservices.ons.api.Producer;
import com.aliyun.openservices.ons.api.transaction.LocalTransactionChecker;
import com.aliyun.openservices.ons.api.transaction.LocalTransactionExecuter;
import com.aliyun.openservices.ons.api.transaction.TransactionStatus;
import com.quanovio.base.mq.MqProducerPool;
import com.quanovio.base.mq.MqTranProducerPool;
import com.quanovio.base.mq.bo.MqProduceSingleBO;
import com.quanovio.base.mq.bo.MqSubScribeSingleBO;
import com.quanovio.base.mq.exception.ResourceException;
import com.quanovio.base.mq.interfce.MqCunsumer;
import com.quanovio.base.mq.interfce.MqProduceService;
import com.quanovio.base.mq.util.LogUtils;
import com.quanovio.base.util.SerializeUtils;
import com.quanovio.stubs.RocketMqLauncher;

import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.core.io.support.PropertiesLoaderUtils;

/**
 * Starts the library as an application does, sends "TAG TEXT" pairs from the command line and
 * one transactional message, and prints what each consumer received.
 * Usage: MqExample ons|native [TAG TEXT]...
 */
public class MqExample {

    /**
     * What the consumers received, a line each as printed.
     */
    public static final LinkedBlockingQueue<String> RECEIVED = new LinkedBlockingQueue<String>();

    public static void main(String[] args) throws Exception {
        // A first argument of "native" in any case selects native mode, and any other first
        // argument selects ONS. With no arguments the existing ons.native system property decides.
        // For example, "NATIVE TagA hi" gives true.
        boolean nativeMode = args.length > 0 ? "native".equalsIgnoreCase(args[0]) : Boolean.getBoolean("ons.native");
        // The choice is written back as a system property before the context is created below, so
        // the context sees the same mode that main printed.
        System.setProperty("ons.native", String.valueOf(nativeMode));
        Properties props = PropertiesLoaderUtils.loadAllProperties("mq-example.properties");
        String topic = props.getProperty("EXAMPLE_TOPIC");
        if (!nativeMode) {
            // RocketMqLauncher is started only in ONS mode, and it must run before the context is
            // created.
            RocketMqLauncher.start(props.getProperty("mq.NAMESRV_ADDR"), topic);
        }
        ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("mq-example.xml");
        System.out.println("started in " + (nativeMode ? "native" : "ONS") + " mode");

        int sent = 0;
        Producer producer = context.getBean(MqProducerPool.class).getProducer(topic);
        // The loop starts at 1 to skip the mode argument and steps over TAG TEXT pairs. A trailing
        // tag without text is ignored. For example, args [ons, TagA, hi, TagB] send only (TagA,
        // hi), so sent is 1.
        for (int i = 1; i + 1 < args.length; i += 2) {
            // The body is the Java-serialized text, and MqMessageListener deserializes it back
            // into a String.
            Message msg = new Message(topic, args[i], SerializeUtils.serialize(args[i + 1]));
            producer.send(msg);
            // Logging comes after send, so the record sees any message id that send set on msg.
            LogUtils.printMQProducerLog(MqExample.class.getName(), "main", msg, args[i + 1]);
            sent++;
        }
        // One transactional message always goes out with tag TagA, on top of the pairs.
        Message tranMsg = new Message(topic, "TagA", SerializeUtils.serialize("transactional hello"));
        // The executer commits straight away, so the message is delivered as if sent plainly. The
        // arg passed is null.
        context.getBean(MqTranProducerPool.class).getTransactionProducer(topic).send(tranMsg,
                new LocalTransactionExecuter() {
                    @Override
                    public TransactionStatus execute(Message msg, Object arg) {
                        return TransactionStatus.CommitTransaction;
                    }
                }, null);
        // The count of expected receipts is the number of pairs plus one.
        sent++;

        int received = 0;
        // Waits up to 60 seconds for each expected line and stops at the first timeout. Extra
        // lines beyond sent are never counted.
        while (received < sent && RECEIVED.poll(60, TimeUnit.SECONDS) != null) {
            received++;
        }
        System.out.println("sent " + sent + ", received " + received);
        context.close();
        // System.exit also ends any consumer threads still running after close.
        System.exit(received == sent ? 0 : 1);
    }

    /**
     * A consumer of one tag that prints what it receives.
     */
    public static class PrintingConsumer implements MqCunsumer {
        /**
         * The setters fill this one object, and subscribe returns that same instance rather than a
         * copy.
         */
        private final MqSubScribeSingleBO subscription = new MqSubScribeSingleBO();

        public void setConsumerId(String consumerId) {
            subscription.setConsumerId(consumerId);
        }

        public void setTopic(String topic) {
            subscription.setTopic(topic);
        }

        public void setTag(String tag) {
            subscription.setTag(tag);
        }

        @Override
        public MqSubScribeSingleBO subscribe() {
            return subscription;
        }

        @Override
        public void execute(String tag, Object body) throws ResourceException {
            // The line names the subscribed tag and then the message's tag in brackets. Tests
            // match this exact text, for example "consumer of TagA received [TagA] native a".
            String line = "consumer of " + subscription.getTag() + " received [" + tag + "] " + body;
            System.out.println(line);
            // Goes into the static queue that main polls and that the tests search.
            RECEIVED.add(line);
        }
    }

    /**
     * The topic the example sends to.
     */
    public static class Topics implements MqProduceService {
        /**
         * The setters fill this single entry.
         */
        private final MqProduceSingleBO producer = new MqProduceSingleBO();

        public void setTopic(String topic) {
            producer.setTopic(topic);
        }

        public void setPid(String pid) {
            producer.setPid(pid);
        }

        @Override
        public List<MqProduceSingleBO> producer() {
            // The list returned is immutable and always has exactly one element.
            return Collections.singletonList(producer);
        }
    }

    /**
     * Answers the broker's check of a transaction left open: the example commits all of them.
     */
    public static class Checker implements LocalTransactionChecker {
        @Override
        public TransactionStatus check(Message msg) {
            // Commits every message it is asked about, whatever it contains.
            return TransactionStatus.CommitTransaction;
        }
    }
}
