package com.quanovio.base.mq.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ThrowableInfoUtils {

    /**
     * The throwable's stack trace, causes included, as one String.
     */
    public static String getThrowableStrRep(Throwable throwable) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        // Includes the cause chain. The flush makes sure everything is written before the buffer
        // is read.
        throwable.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }
}
