/*
 * Holds the consumerStatus value that marks a cached message as claimed.
 */
package com.quanovio.base.mq.bo;

public class MqConstants {

    /**
     * 本地消息已被监听线程领取
     */
    public static final String CONSUMER_STATUS_UPDATE = "1";
}
