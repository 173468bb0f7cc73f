/*
 * Builds one pipe-separated log line for each event of three kinds: AOP-intercepted calls,
 * business-layer calls, and MQ producer or consumer messages. Start methods fill a String array of
 * positional fields, log it and return it. The caller passes that same array to the matching end
 * or error method, which overwrites the phase marker, end time and response or stack slots and
 * logs the line again. The trace id comes from EagleEye and falls back to the MqMessageListener
 * thread-local that the consumer start log sets. Consumer names are cached in a shared map, and
 * propertyConfigurer must be set before the first consumer start log.
 */
package com.quanovio.base.mq.util;

import com.aliyun.openservices.ons.api.Message;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.quanovio.base.common.bo.ReqInfoBO;
import com.quanovio.base.common.bo.RspInfoBO;
import com.quanovio.base.mq.MqMessageListener;
import com.quanovio.base.mq.MqProducerPool;
import com.quanovio.base.mq.bo.ReqInfceBaseBO;
import com.quanovio.base.mq.bo.RspIntfaceBaseBO;
import com.quanovio.base.mq.interfce.MqCunsumer;
import com.taobao.eagleeye.EagleEye;

import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.aspectj.lang.ProceedingJoinPoint;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only static state. The instance getter and setter exist so that an injected Properties
 * object reaches the static field used by the static methods.
 */
public class LogUtils {

    private static final Logger log = LoggerFactory.getLogger(LogUtils.class);

    /**
     * Each category gets its own logger name, taken from a marker class. This keeps the normal and
     * error streams of AOP, business and MQ logs in separate named loggers.
     */
    private static final Logger aoplog = LoggerFactory.getLogger(AOPLogger.class);
    private static final Logger busilog = LoggerFactory.getLogger(BusiLogger.class);
    private static final Logger mqlog = LoggerFactory.getLogger(MQLogger.class);

    private static final Logger aopErrorLog = LoggerFactory.getLogger(AOPErrorLogger.class);
    private static final Logger busiErrorLog = LoggerFactory.getLogger(BusiErrorLogger.class);
    private static final Logger mqErrorLog = LoggerFactory.getLogger(MQErrorLogger.class);

    /**
     * Field values are appended as they are, so a field's position in the line is the only key to
     * its meaning.
     */
    private static final String SEPARATOR = "|";
    private static final String CLASS_METHOD_SEPARATOR = ".";

    /**
     * Phase markers: 1 for start, 2 for end, 0 for error. AOP and business arrays hold the marker
     * in slot 3, MQ arrays hold it in slot 4.
     */
    private static final String START_IDENTIFICATION = "1";
    private static final String END_IDENTIFICATION = "2";
    private static final String ERROR_IDENTIFICATION = "0";

    /**
     * Layer value for slot 3 of MQ arrays. printMQProducerLog and printMQErrorLog write 1, and the
     * consumer start log writes 2.
     */
    private static final String MQPRODUCER = "1";
    private static final String MQCONSUMER = "2";

    /**
     * Shared by all threads. Jackson ObjectMapper may be used concurrently for serialization once
     * it is configured.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    /**
     * Keyed by consumer class name, or by invocation handler class name for proxies. Element 0 is
     * that name and element 1 is the consumer id. Lookup and insert are not atomic, so two threads
     * may both build an entry; both compute the same values, and the last put wins.
     */
    private static final Map<String, String[]> classNameMap = new ConcurrentHashMap<String, String[]>();

    /**
     * The AOP and business start logs skip methods with this name, and the MQ consumer start log
     * uses it for its own class-and-method field.
     */
    private static final String CONSUMER_METHOD_NAME = "execute";

    /**
     * A single method name compared with equals, not a list.
     */
    private static final String excludeMethods ="subscribe";
    /**
     * Stays null until setPropertyConfigurer runs. getMQConsumerStartLog dereferences it on every
     * cache miss, so an unset value throws NullPointerException there.
     */
    private static Properties propertyConfigurer;


    public Properties getPropertyConfigurer() {
        return propertyConfigurer;
    }

    /**
     * Writes the static field, so every instance and every static caller sees the last value set.
     */
    public void setPropertyConfigurer(Properties propertyConfigurer) {
        LogUtils.propertyConfigurer = propertyConfigurer;
    }


    /**
     * 日志-AOP标准日志
     * 开始
     **/
    public static final String[] printAopStartLog(ProceedingJoinPoint pjp) throws Throwable {

        Long nowTime = System.currentTimeMillis();

        // Slots that are never assigned stay null, and getLogInfoByStrings prints them as empty
        // fields.
        String[] infos = new String[21];

        String className = pjp.getTarget().getClass().getName();
        String methodString = pjp.getSignature().getName();

        // Returning null here is allowed because printAopEndLog and printAopErrorLog return early
        // on null, so the caller can pass the result straight through.
        if (excludeMethods.equals(methodString) || CONSUMER_METHOD_NAME.equals(methodString)) {
            return null;
        }

        // Without an EagleEye trace, the id stored by getMQConsumerStartLog on this thread is
        // used, which links calls made inside a consumer to the message's trace.
        String traceId = getTraceId();
        if (StringUtils.isBlank(traceId)) {
            traceId = MqMessageListener.traceIds.get();
        }

        StringBuilder classAndMethod = new StringBuilder();
        classAndMethod.append(className).append(CLASS_METHOD_SEPARATOR).append(methodString);

        // 0 - 链路id
        infos[0] = traceId;
        // 1 - Rpc流水号
        infos[1] = "";
        // 2 - 类+方法
        infos[2] = classAndMethod.toString();
        // 3 - 标识符
        infos[3] = START_IDENTIFICATION;
        // 4 - 层次
        infos[4] = "1";
        // 5 - 起始时间
        infos[5] = nowTime.toString();
        // 6 - 结束时间
        infos[6] = "";
        // 7 - 业务请求流水号
        // 8 - 业务流水号
        // 9 - ICCID
        // 10 - 省份编码
        // 11 - 地市编码
        // 12 - 县区编码
        // 13 - 部门编码
        // 14 - 渠道编码
        // 15 - 操作人
        // 16 - 请求报文
        // 17 - 响应报文
        // 18 - 响应编码
        // 19 - 响应描述
        // 20 -错误堆栈信息
        Object[] params = pjp.getArgs();
        ReqInfceBaseBO req = null;
        ReqInfoBO reqinfo=null;
        // Only the first argument is inspected. If it is neither request type, slots 7 to 20 stay
        // null and print as empty.
        if (params != null && params.length > 0) {
            if(params[0] instanceof ReqInfceBaseBO){
                req = (ReqInfceBaseBO) params[0];
                String reqNo = req.getReqNo();
                if (StringUtils.isBlank(reqNo)) {
                    reqNo = "";
                }
                infos[7] = reqNo;
                infos[8] = req.getSerialNumberBase();
                infos[9] = req.getIccidBase();
                infos[10] = req.getProvinceCode();
                infos[11] = req.getCityCode();
                infos[12] = req.getDistrictCode();
                infos[13] = req.getDepartId();
                infos[14] = req.getChannelId();
                // Operator is the province code, "_" and the staff id. For example, province "11"
                // and staff "A01" give "11_A01". String.valueOf turns a null province into the
                // text "null".
                infos[15] = new StringBuilder(String.valueOf(req.getProvinceCode())).append("_").append(req.getStaffId()).toString();

                try {
                    infos[16] = mapper.writeValueAsString(params[0]);
                } catch (JsonProcessingException e) {
                    // On serialization failure the prefix plus toString is logged instead. Each
                    // "\r\n" pair is removed to keep the entry on one line, but a lone "\n" stays.
                    infos[16] = new StringBuilder(
                            "请求报文转json出错，改用toString方法").append(params[0]).toString().replace("\r\n", "");
                }
                infos[17] = "";
                infos[18] = "";
                infos[19] = "";
                infos[20] = "";
            }else if(params[0] instanceof ReqInfoBO){
                reqinfo = (ReqInfoBO) params[0];
                String reqNo = reqinfo.getReqNo();
                if (StringUtils.isBlank(reqNo)) {
                    reqNo = "";
                }
                infos[7] = reqNo;
                infos[8] = reqinfo.getSerialNumberBase();
                infos[9] = reqinfo.getIccidBase();
                infos[10] = reqinfo.getProvinceCode();
                infos[11] = reqinfo.getCityCode();
                infos[12] = reqinfo.getDistrictCode();
                infos[13] = reqinfo.getDepartId();
                infos[14] = reqinfo.getChannelId();
                infos[15] = reqinfo.getStaffId();

                try {
                    infos[16] = mapper.writeValueAsString(params[0]);
                } catch (JsonProcessingException e) {
                    infos[16] = new StringBuilder(
                            "请求报文转json出错，改用toString方法").append(params[0]).toString().replace("\r\n", "");
                }
                infos[17] = "";
                infos[18] = "";
                infos[19] = "";
                infos[20] = "";
            }
        }

        // The returned array is the state that the end or error call completes.
        aoplog.info(getLogInfoByStrings(infos));
        return infos;
    }

    /**
     * Turns the start array into an error line: marker 0, end time now, response code "8888" and
     * the flattened stack trace. The line goes to the AOP error logger.
     */
    public static void printAopErrorLog(String[] infos, String keyWord, Throwable e) {
        if (infos == null) {
            return;
        }
        Long nowTime = System.currentTimeMillis();

        infos[3] = ERROR_IDENTIFICATION;
        infos[6] = nowTime.toString();
        infos[18] = "8888";
        // Stack trace text comes from ThrowableInfoUtils, with "\r\n" pairs removed so the trace
        // fits in one field.
        infos[20] = ThrowableInfoUtils.getThrowableStrRep(e).replace("\r\n", "");
        aopErrorLog.error(getLogInfoByStrings(infos));
    }

    /**
     * 日志-AOP标准日志
     * 结束
     **/
    public static void printAopEndLog(String[] infos, String keyWord, Object obj) {
        if (infos == null) {
            return;
        }
        // Start time in slot 5 is left as recorded, so end minus start gives the call duration.
        Long nowTime = System.currentTimeMillis();

        infos[3] = END_IDENTIFICATION;
        infos[6] = nowTime.toString();

        // Response slots are filled only for the two response types. For any other result, slots
        // 17 to 19 keep what the start log put there: "" for a recognized request, null otherwise.
        if (obj != null) {
            if (obj instanceof RspIntfaceBaseBO) {
                RspIntfaceBaseBO o = (RspIntfaceBaseBO) obj;

                try {
                    infos[17] = mapper.writeValueAsString(obj);
                } catch (JsonProcessingException e) {
                    infos[17] = new StringBuilder(
                            "请求报文转json出错，改用toString方法").append(obj).toString().replace("\r\n", "");
                }
                infos[18] = o.getRespCode();
                infos[19] = o.getRespDesc();
            }else if(obj instanceof RspInfoBO){
                RspInfoBO o = (RspInfoBO) obj;

                try {
                    infos[17] = mapper.writeValueAsString(obj);
                } catch (JsonProcessingException e) {
                    infos[17] = new StringBuilder(
                            "请求报文转json出错，改用toString方法").append(obj).toString().replace("\r\n", "");
                }
                infos[18] = o.getRespCode();
                infos[19] = o.getRespDesc();
            }
        }

        aoplog.info(getLogInfoByStrings(infos));
    }


    /**
     * 日志-MQ标准日志
     * 生产者-开始/结束
     **/
    public static final void printMQProducerLog(String className, String method, Message msg, Object body) {
        // Producer lines are single events, so start and end times are equal. Slot 17 is never set
        // and prints as a trailing empty field.
        Long nowTime = System.currentTimeMillis();

        String[] infos = new String[18];

        StringBuilder classAndMethod = new StringBuilder();
        classAndMethod.append(className).append(CLASS_METHOD_SEPARATOR).append(method);

        // 0 - 链路id
        infos[0] = msg.getUserProperties("TraceId");
        // 1 - Rpc流水号
        infos[1] = "";
        // 2 - 类+方法
        infos[2] = classAndMethod.toString();
        // 3 - 层次
        infos[3] = MQPRODUCER;
        // 4 - 标识符
        infos[4] = START_IDENTIFICATION;
        // 5 - 系统编码
        infos[5] = "1.1";
        // 6 - 起始时间
        infos[6] = nowTime.toString();
        // 7 - 结束时间
        infos[7] = infos[6];
        // 8 - producerId
        infos[8] = MqProducerPool.producerIds.get(msg.getTopic());
        // 9 - Mq主题
        infos[9] = msg.getTopic();
        // 10 - Mq标签
        infos[10] = msg.getTag();
        // 11 - MQ组
        infos[11] = "";
        // 12 - MqID
        infos[12] = msg.getMsgID();
        // 13 - MqKey
        infos[13] = msg.getKey();
        // 14 - 没有
        infos[14] = "";
        // 15 - 没有
        infos[15] = "";
        // 16 - 消息体
        try {
            // A null body serializes to the JSON text null rather than failing.
            infos[16] = mapper.writeValueAsString(body);
        } catch (JsonProcessingException e) {
            infos[16] = new StringBuilder(
                    "请求报文转json出错，改用toString方法").append(body).toString().replace("\r\n", "");
        }

        mqlog.info(getLogInfoByStrings(infos));
    }

    /**
     * Same field layout as the producer log, with marker 0 and the stack trace in slot 17. It is
     * written to the MQ error logger.
     */
    public static void printMQErrorLog(String className, String method, Message msg, Object body, Throwable e) {
        Long nowTime = System.currentTimeMillis();

        String[] infos = new String[18];

        StringBuilder classAndMethod = new StringBuilder();
        classAndMethod.append(className).append(CLASS_METHOD_SEPARATOR).append(method);

        // 0 - 链路id
        infos[0] = msg.getUserProperties("TraceId");
        // 1 - Rpc流水号
        infos[1] = "";
        // 2 - 类+方法
        infos[2] = classAndMethod.toString();
        // 3 - 层次
        infos[3] = MQPRODUCER;
        // 4 - 标识符
        infos[4] = ERROR_IDENTIFICATION;
        // 5 - 系统编码
        infos[5] = "1.1";
        // 6 - 起始时间
        infos[6] = nowTime.toString();
        // 7 - 结束时间
        infos[7] = infos[6];
        // 8 - producerId
        infos[8] = MqProducerPool.producerIds.get(msg.getTopic());
        // 9 - Mq主题
        infos[9] = msg.getTopic();
        // 10 - Mq标签
        infos[10] = msg.getTag();
        // 11 - MQ组
        infos[11] = "";
        // 12 - MqID
        infos[12] = msg.getMsgID();
        // 13 - MqKey
        infos[13] = msg.getKey();
        // 14 - 没有
        infos[14] = "";
        // 15 - 没有
        infos[15] = "";
        // 16 - 消息体
        try {
            infos[16] = mapper.writeValueAsString(body);
        } catch (JsonProcessingException e2) {
            infos[16] = new StringBuilder(
                    "请求报文转json出错，改用toString方法").append(body).toString().replace("\r\n", "");
        }

        // This fills slot 17, which the producer line leaves empty.
        infos[17] = ThrowableInfoUtils.getThrowableStrRep(e).replace("\r\n", "");

        mqErrorLog.error(getLogInfoByStrings(infos));
    }


    /**
     * 日志-MQ标准日志
     * 消费者-开始
     **/
    public static final String[] printMQConsumerStartLog(Message msg, MqCunsumer consumer, Object obj) {

        // Builds and logs the start line, then returns the array so that printMQConsumerEndLog or
        // printMQConsumerErrorLog can complete it.
        String[] infos = getMQConsumerStartLog(msg, consumer, obj);

        mqlog.info(getLogInfoByStrings(infos));

        return infos;
    }


    /**
     * 日志-MQ标准日志
     * 消费者-开始
     **/
    public static final String[] getMQConsumerStartLog(Message msg, MqCunsumer consumer, Object obj) {

        // Fills the consumer start array without logging it. It also stores the message's trace id
        // in MqMessageListener.traceIds for this thread.
        Long nowTime = System.currentTimeMillis();

        String[] infos = new String[18];

        String className = null;
        // A JDK dynamic proxy's class name is generated at runtime, so the handler's class name is
        // used as a stable name and cache key.
        if(Proxy.isProxyClass(consumer.getClass())){
            className = Proxy.getInvocationHandler(consumer).getClass().getName();
        }else {
            className = consumer.getClass().getName();
        }
        // 取缓存
        String[] consumerInfos = classNameMap.get(className);
        if (consumerInfos == null) {
            consumerInfos = new String[2];
            consumerInfos[0] = className;
            // The consumer id is read from the properties under the key that subscribe() returns.
            // A missing property gives null, which prints as empty.
            consumerInfos[1] = propertyConfigurer.getProperty(consumer.subscribe().getConsumerId());

            classNameMap.put(className, consumerInfos);
        }

        StringBuilder classAndMethod = new StringBuilder();
        classAndMethod.append(consumerInfos[0]).append(CLASS_METHOD_SEPARATOR).append(CONSUMER_METHOD_NAME);

        // 0 - 链路id
        infos[0] = msg.getUserProperties("TraceId");
        // Later AOP and business logs on this thread use this id when EagleEye has none. The value
        // is not cleared here.
        MqMessageListener.traceIds.set(infos[0]);
        // 1 - Rpc流水号
        infos[1] = "";
        // 2 - 类+方法
        infos[2] = classAndMethod.toString();
        // 3 - 层次
        infos[3] = MQCONSUMER;
        // 4 - 标识符
        infos[4] = START_IDENTIFICATION;
        // 5 - 系统编码
        infos[5] = "1.1";
        // 6 - 起始时间
        infos[6] = nowTime.toString();
        // 7 - 结束时间
        infos[7] = "";
        // 8 - consumerId
        infos[8] = consumerInfos[1];
        // 9 - Mq主题
        infos[9] = msg.getTopic();
        // 10 - Mq标签
        infos[10] = msg.getTag();
        // 11 - MQ组
        infos[11] = "";
        // 12 - MqID
        infos[12] = msg.getMsgID();
        // 13 - MqKey
        infos[13] = msg.getKey();
        // 14 - 没有
        infos[14] = "";
        // 15 - 没有
        infos[15] = "";
        // 16 - 消息体
        if (obj != null) {
            // A null message object leaves slot 16 null, so the body field prints as empty.
            try {
                infos[16] = mapper.writeValueAsString(obj);
            } catch (JsonProcessingException e) {
                infos[16] = new StringBuilder(
                        "请求报文转json出错，改用toString方法").append(obj).toString().replace("\r\n", "");
            }
        }

        return infos;
    }

    /**
     * 日志-MQ标准日志
     * 消费者-结束
     **/
    public static void printMQConsumerEndLog(String[] infos) {

        // infos must be the array from the consumer start methods. There is no null check, so null
        // throws NullPointerException.
        Long nowTime = System.currentTimeMillis();

        infos[4] = END_IDENTIFICATION;
        infos[7] = nowTime.toString();

        mqlog.info(getLogInfoByStrings(infos));

    }

    /**
     * 日志-MQ标准日志
     * 消费者-错误日志
     **/
    public static void printMQConsumerErrorLog(String[] infos, Throwable e) {
        // Writes marker 0, end time and the stack trace into slot 17, then logs through the
        // regular MQ logger at info level.
        Long nowTime = System.currentTimeMillis();

        infos[4] = ERROR_IDENTIFICATION;
        infos[7] = nowTime.toString();

        infos[17] = ThrowableInfoUtils.getThrowableStrRep(e).replace("\r\n", "");

        mqlog.info(getLogInfoByStrings(infos));
    }


    /**
     * 日志-busi专用日志
     * 开始
     **/
    public static final String[] printBusiAopStartLog(ProceedingJoinPoint pjp) throws Throwable {

        Long nowTime = System.currentTimeMillis();

        // The trace id is looked up before the exclusion check. A skipped method still pays for
        // the lookup but logs nothing.
        String traceId = getTraceId();
        if (StringUtils.isBlank(traceId)) {
            traceId = MqMessageListener.traceIds.get();
        }

        String className = pjp.getTarget().getClass().getName();
        String methodString = pjp.getSignature().getName();

        if (excludeMethods.equals(methodString) || CONSUMER_METHOD_NAME.equals(methodString)) {
            return null;
        }

        StringBuilder classAndMethod = new StringBuilder();
        classAndMethod.append(className).append(CLASS_METHOD_SEPARATOR).append(methodString);

        // Only slots 0, 2 to 6 and 16 are set. Every other slot stays null and prints as empty.
        String[] infos = new String[21];

        // 0 - 链路id
        infos[0] = traceId;
        // 1 - Rpc流水号
        // 没用
        // 2 - 类+方法
        infos[2] = classAndMethod.toString();
        // 3 - 标识符
        infos[3] = START_IDENTIFICATION;
        // 4 - 层次
        infos[4] = "1.1";
        // 5 - 起始时间
        infos[5] = nowTime.toString();
        // 6 - 结束时间
        infos[6] = "";
        // 7 - 业务请求流水号
        // 没用
        // 8 - 业务流水号
        // 没用
        // 9 - ICCID
        // 没用
        // 10 - 省份编码
        // 没用
        // 11 - 地市编码
        // 没用
        // 12 - 县区编码
        // 没用
        // 13 - 部门编码
        // 没用
        // 14 - 渠道编码
        // 没用
        // 15 - 操作人
        // 没用
        // 16 - 请求报文
        Object[] params = pjp.getArgs();
        if (params != null && params.length > 0) {
            // Several arguments are written as a bracketed, comma-joined list. Null or
            // unserializable arguments appear as null. For example, ("a", null, 5) becomes "a"
            // with quotes, null and 5 inside brackets, after the trailing comma is cut.
            if (params.length != 1) {
                StringBuilder paramsStr = new StringBuilder();
                paramsStr.append("[");
                for (Object obj : params) {
                    String objStr = null;
                    if (obj != null) {
                        try {
                            objStr = mapper.writeValueAsString(obj);
                        } catch (JsonProcessingException e) {
                            objStr = null;
                        }
                    }
                    paramsStr.append(objStr).append(",");
                }
                // Cuts the comma after the last element. The loop ran at least twice here, so a
                // comma is always present.
                paramsStr.setLength(paramsStr.length() - 1);
                paramsStr.append("]");

                infos[16] = paramsStr.toString();
            } else {
                // A single argument falls back to toString on failure, unlike the list form, which
                // writes null.
                try {
                    infos[16] = mapper.writeValueAsString(params[0]);
                } catch (JsonProcessingException e) {
                    infos[16] = new StringBuilder(
                            "请求报文转json出错，改用toString方法").append(params[0]).toString().replace("\r\n", "");
                }
            }
        }

        // 17 - 响应报文
        // 没用
        // 18 - 响应编码
        // 没用
        // 19 - 响应描述
        // 没用
        // 20 - 错误堆栈
        // 没用
        busilog.info(getLogInfoByStrings(infos));
        return infos;
    }

    /**
     * Same error fields as printAopErrorLog, logged to the business error logger.
     */
    public static void printBusiAopErrorLog(String[] infos, Throwable e) {
        if (infos == null) {
            return;
        }
        Long nowTime = System.currentTimeMillis();

        infos[3] = ERROR_IDENTIFICATION;
        infos[6] = nowTime.toString();

        infos[18] = "8888";

        infos[20] = ThrowableInfoUtils.getThrowableStrRep(e).replace("\r\n", "");

        busiErrorLog.error(getLogInfoByStrings(infos));
    }

    /**
     * Only the marker and end time change. The business end line records no response.
     */
    public static void printBusiAopEndLog(String[] infos) {
        if (infos == null) {
            return;
        }
        Long nowTime = System.currentTimeMillis();

        infos[3] = END_IDENTIFICATION;
        infos[6] = nowTime.toString();

        // 17 - 响应报文
        // 没用
        // 18 - 响应编码
        // 没用
        // 19 - 响应描述
        // 没用
        // 20 - 错误堆栈
        // 没用

        busilog.info(getLogInfoByStrings(infos));
    }


    /**
     * 用SEPARATOR分隔
     *
     * @param infos 字符串数组
     * @return 分隔后的字符串
     */
    private static final String getLogInfoByStrings(String[] infos) {
        // Blank values, including whitespace-only ones, become empty fields. For example, "t", "",
        // null and " x" give "t||| x".
        StringBuilder stb = new StringBuilder();
        for (String info : infos) {
            if (StringUtils.isBlank(info)) {
                info = "";
            }
            stb.append(info).append(SEPARATOR);
        }
        // Removes the separator after the last field. Every array passed in has at least 18 slots,
        // so the line is always long enough to trim.
        if (stb.length() > 1) {
            stb.setLength(stb.length() - 1);
        }
        return stb.toString();
    }


    /**
     * Normalizes a blank or null EagleEye trace id to "" so callers can test it with isBlank and
     * fall back.
     */
    private static final String getTraceId(){
        String traceId = EagleEye.getTraceId();

        if (StringUtils.isBlank(traceId)) {
            traceId = "";
        }

        return traceId;
    }

}
