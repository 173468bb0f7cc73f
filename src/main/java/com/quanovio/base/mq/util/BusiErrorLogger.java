package com.quanovio.base.mq.util;

/**
 * Only names the logger of LogUtils' busi错误日志.
 */
public final class BusiErrorLogger {

    /**
     * Private, so only the class name serves as a logger name.
     */
    private BusiErrorLogger() {
    }
}
