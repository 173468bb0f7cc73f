package com.quanovio.base.mq.util;

/**
 * Only names the logger of LogUtils' AOP错误日志.
 */
public final class AOPErrorLogger {

    /**
     * Private, so only the class name serves as a logger name.
     */
    private AOPErrorLogger() {
    }
}
