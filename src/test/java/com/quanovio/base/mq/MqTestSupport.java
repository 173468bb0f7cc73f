/*
 * Shared helpers for the mode tests. capture attaches one in-memory logback appender to the given
 * loggers, and lines filters what it recorded. received polls the static MqExample.RECEIVED queue
 * until a line appears, answer builds an executer with a fixed status, and FailingConsumer always
 * throws.
 */
package com.quanovio.base.mq;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import com.aliyun.openservices.ons.api.Message;
import com.aliyun.openservices.ons.api.transaction.LocalTransactionExecuter;
import com.aliyun.openservices.ons.api.transaction.TransactionStatus;
import com.quanovio.base.mq.exception.ResourceException;
import com.quanovio.example.MqExample;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.LoggerFactory;

/**
 * What the tests share: a capture of log records, waiting for a consumer, and a consumer that fails.
 */
public final class MqTestSupport {

    private MqTestSupport() {
    }

    /**
     * Requires logback behind SLF4J, since each logger is cast to a logback Logger. One appender
     * is shared by all the loggers.
     */
    public static ListAppender<ILoggingEvent> capture(Class<?>... loggers) {
        ListAppender<ILoggingEvent> appender = new ListAppender<ILoggingEvent>();
        // An appender that has not been started would drop events, so it is started before being
        // attached.
        appender.start();
        for (Class<?> logger : loggers) {
            ((Logger) LoggerFactory.getLogger(logger)).addAppender(appender);
        }
        return appender;
    }

    /**
     * The captured messages that contain the given text.
     */
    public static List<String> lines(ListAppender<ILoggingEvent> appender, String part) {
        List<String> lines = new ArrayList<String>();
        // Logback's appending holds the appender's lock, so iterating under it keeps consumer
        // threads from changing the list mid-loop.
        synchronized (appender) {
            for (ILoggingEvent event : appender.list) {
                // Matches on the message with its arguments already substituted.
                if (event.getFormattedMessage().contains(part)) {
                    lines.add(event.getFormattedMessage());
                }
            }
        }
        return lines;
    }

    /**
     * Checks every 50 ms until the deadline. The final check also reports a line that arrived just
     * at the deadline. Lines match by exact equality.
     */
    public static boolean received(String line, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!MqExample.RECEIVED.contains(line) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        return MqExample.RECEIVED.contains(line);
    }

    /**
     * The returned executer ignores the message and arg and always reports the given status.
     */
    public static LocalTransactionExecuter answer(final TransactionStatus status) {
        return new LocalTransactionExecuter() {
            @Override
            public TransactionStatus execute(Message msg, Object arg) {
                return status;
            }
        };
    }

    /**
     * Inherits the subscription setters, so it is configured like PrintingConsumer. It throws for
     * every message, for example with "rejected bad".
     */
    public static class FailingConsumer extends MqExample.PrintingConsumer {
        @Override
        public void execute(String tag, Object body) throws ResourceException {
            throw new ResourceException("rejected " + body);
        }
    }
}
