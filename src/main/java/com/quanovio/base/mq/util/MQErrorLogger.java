package com.quanovio.base.mq.util;

/**
 * Only names the logger of LogUtils' MQ错误日志.
 */
public final class MQErrorLogger {

    /**
     * Private, so only the class name serves as a logger name.
     */
    private MQErrorLogger() {
    }
}
