package com.quanovio.base.mq.exception;

/**
 * A business failure thrown by a consumer.
 */
public class ResourceException extends Exception {

    /**
     * Checked, so MqCunsumer.execute must declare it. The listener answers ReconsumeLater when it
     * is thrown.
     */
    private static final long serialVersionUID = 1L;

    public ResourceException(String message) {
        super(message);
    }

    public ResourceException(String message, Throwable cause) {
        super(message, cause);
    }
}
