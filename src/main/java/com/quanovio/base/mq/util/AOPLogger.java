package com.quanovio.base.mq.util;

/**
 * Only names the logger of LogUtils' AOP标准日志.
 */
public final class AOPLogger {

    /**
     * Private, so only the class name serves as a logger name.
     */
    private AOPLogger() {
    }
}
