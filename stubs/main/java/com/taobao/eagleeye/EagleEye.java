package com.taobao.eagleeye;

/**
 * Stand-in for the EagleEye tracing agent, which no registry serves; only getTraceId, which
 * LogUtils calls. Left out of the library's jar. This machine has no tracing context, so there is
 * no trace id.
 */
public final class EagleEye {

    private EagleEye() {
    }

    public static String getTraceId() {
        return null;
    }
}
