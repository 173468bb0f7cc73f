/*
 * Checks the pipe-separated records that LogUtils writes when an application's around-aspects call
 * it, by reading them back from the captured log output. A Spring context proxies Service with
 * StandardLogAspect, so each call made through the bean runs through start, end or error logging.
 * The tests then find each record by its method name and phase marker and check chosen field
 * slots. Because the context and the captured list are static, records from every test collect in
 * one list, and each lookup takes the first match.
 */
package com.quanovio.base.mq.util;

import static com.quanovio.base.mq.MqTestSupport.lines;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import com.aliyun.openservices.ons.api.Message;
import com.quanovio.base.mq.MqTestSupport;
import com.quanovio.base.mq.bo.ReqInfceBaseBO;
import com.quanovio.base.mq.bo.RspIntfaceBaseBO;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;

/**
 * The standard records, written by an application's around-aspects as they call LogUtils.
 */
public class LogUtilsTest {
    private static AnnotationConfigApplicationContext context;
    private static ListAppender<ILoggingEvent> logs;
    private static Service service;

    @BeforeClass
    public static void start() {
        // Capture is set up before the context starts, so no record written while the proxy is
        // built or called can be missed.
        logs = MqTestSupport.capture(AOPLogger.class, AOPErrorLogger.class, BusiLogger.class, BusiErrorLogger.class,
                MQErrorLogger.class);
        context = new AnnotationConfigApplicationContext(Config.class);
        // The bean from the context is the advised proxy; calls on a plain new Service() would
        // write no records.
        service = context.getBean(Service.class);
    }

    @AfterClass
    public static void stop() {
        context.close();
    }

    @Test
    public void aopRecordsCarryTheRequestAndResponseFields() {
        ReqInfceBaseBO req = new ReqInfceBaseBO();
        req.setReqNo("R1");
        req.setProvinceCode("11");
        req.setStaffId("A01");
        service.query(req);
        service.execute(req);
        // A marker of 1 picks the start record and 2 the end record, as the lookups below show;
        // "1" follows for these standard records.
        String[] start = fields(lines(logs, "$Service.query|1|1|").get(0));
        assertEquals("", start[1]);
        assertEquals("R1", start[7]);
        // Expects the province code and the staff id joined by an underscore, here "11" and "A01".
        assertEquals("11_A01", start[15]);
        assertTrue(start[16], start[16].contains("\"reqNo\":\"R1\""));
        String[] end = fields(lines(logs, "$Service.query|2|1|").get(0));
        assertEquals("0000", end[18]);
        assertEquals("done", end[19]);
        assertEquals("", end[20]);
        // a consumer's execute is left to the MQ consumer records
        assertEquals(0, lines(logs, "$Service.execute").size());

        try {
            service.query(null);
            fail();
        } catch (IllegalArgumentException expected) {
            // The record's marker 0 marks the error phase; its code slot holds "8888" instead of
            // the response code.
            String[] error = fields(lines(logs, "$Service.query|0|1|").get(0));
            assertEquals("8888", error[18]);
            assertTrue(error[20], error[20].startsWith("java.lang.IllegalArgumentException: no request"));
        }
    }

    @Test
    public void busiRecordsCarryTheArguments() {
        service.busi("x", 2);
        // Arguments appear as a JSON array in slot 16, and the phase marker is followed by "1.1"
        // rather than "1".
        assertEquals("[\"x\",2]", fields(lines(logs, "$Service.busi|1|1.1|").get(0))[16]);
        assertEquals(1, lines(logs, "$Service.busi|2|1.1|").size());
        try {
            service.busi(null, 3);
            fail();
        } catch (IllegalArgumentException expected) {
            String[] error = fields(lines(logs, "$Service.busi|0|1.1|").get(0));
            // A null argument stays as null in the array, so the slot still shows both arguments.
            assertEquals("[null,3]", error[16]);
            assertEquals("8888", error[18]);
        }
    }

    @Test
    public void mqErrorRecordKeepsEveryFieldInItsSlot() {
        Message msg = new Message("SOME_TOPIC", "TagE", new byte[0]);
        LogUtils.printMQErrorLog("Sender", "send", msg, "body", new IllegalStateException("down"));
        String[] error = fields(lines(logs, "Sender.send").get(0));
        // The MQ error record has no method proxy, so its name slot is built from the two strings
        // passed in, here "Sender.send".
        assertArrayEquals(new String[] {"", "", "Sender.send", "1", "0", "1.1"}, java.util.Arrays.copyOf(error, 6));
        // Eighteen slots, two fewer than the standard end record, which reaches slot 20.
        assertEquals(18, error.length);
        assertEquals("SOME_TOPIC|TagE", error[9] + "|" + error[10]);
        // The body string passed in is written JSON-quoted, apart from the message's own empty
        // body.
        assertEquals("\"body\"", error[16]);
        assertTrue(error[17], error[17].startsWith("java.lang.IllegalStateException: down"));
    }

    /**
     * A record's fields: one '|' between two fields, none after the last.
     */
    private static String[] fields(String record) {
        // The -1 limit keeps trailing empty fields, so end[20] exists as "" and the MQ record
        // counts 18 slots; without it index 20 would throw.
        return record.split("\\|", -1);
    }

    public static class Service {
        public RspIntfaceBaseBO query(ReqInfceBaseBO req) {
            if (req == null) {
                throw new IllegalArgumentException("no request");
            }
            RspIntfaceBaseBO rsp = new RspIntfaceBaseBO();
            rsp.setRespCode("0000");
            rsp.setRespDesc("done");
            return rsp;
        }

        public void execute(ReqInfceBaseBO req) {
        }

        public String busi(String a, Integer b) {
            if (a == null) {
                throw new IllegalArgumentException("no a");
            }
            return a + b;
        }
    }

    @Aspect
    public static class StandardLogAspect {
        /**
         * execute is advised too, so its missing records, checked in the test, come from LogUtils
         * and not from this pointcut.
         */
        @Around("execution(* com.quanovio.base.mq.util.LogUtilsTest.Service.query(..))"
                + " || execution(* com.quanovio.base.mq.util.LogUtilsTest.Service.execute(..))")
        public Object aop(ProceedingJoinPoint pjp) throws Throwable {
            String[] infos = LogUtils.printAopStartLog(pjp);
            try {
                Object result = pjp.proceed();
                LogUtils.printAopEndLog(infos, null, result);
                return result;
            } catch (Throwable e) {
                LogUtils.printAopErrorLog(infos, null, e);
                throw e;
            }
        }

        @Around("execution(* com.quanovio.base.mq.util.LogUtilsTest.Service.busi(..))")
        public Object busi(ProceedingJoinPoint pjp) throws Throwable {
            String[] infos = LogUtils.printBusiAopStartLog(pjp);
            try {
                Object result = pjp.proceed();
                LogUtils.printBusiAopEndLog(infos);
                return result;
            } catch (Throwable e) {
                LogUtils.printBusiAopErrorLog(infos, e);
                throw e;
            }
        }
    }

    @Configuration
    @EnableAspectJAutoProxy
    public static class Config {
        @Bean
        public Service service() {
            return new Service();
        }

        @Bean
        public StandardLogAspect standardLogAspect() {
            return new StandardLogAspect();
        }
    }
}
