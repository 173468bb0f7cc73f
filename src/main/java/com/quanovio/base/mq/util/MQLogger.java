package com.quanovio.base.mq.util;

/**
 * Only names the logger of LogUtils' MQ标准日志.
 */
public final class MQLogger {

    /**
     * Private, so only the class name serves as a logger name.
     */
    private MQLogger() {
    }
}
