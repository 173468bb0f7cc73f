package com.quanovio.base.mq.util;

/**
 * Only names the logger of LogUtils' busi专用日志.
 */
public final class BusiLogger {

    /**
     * Private, so only the class name serves as a logger name.
     */
    private BusiLogger() {
    }
}
