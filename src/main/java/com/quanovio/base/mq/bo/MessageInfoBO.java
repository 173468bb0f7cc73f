/*
 * Serializable form of a native-mode message as stored in the cache: topic, tag, the body bytes
 * exactly as sent, and a claim marker.
 */
package com.quanovio.base.mq.bo;

import java.io.Serializable;

/**
 * A native-mode message as kept in the cache; consumerStatus stays null until a listener claims it.
 */
public class MessageInfoBO implements Serializable {

    /**
     * This value must stay unchanged while cache entries written with it may still be read.
     */
    private static final long serialVersionUID = 1L;

    private String topic;
    private String tag;
    private byte[] body;
    /**
     * Holds null or MqConstants.CONSUMER_STATUS_UPDATE.
     */
    private String consumerStatus;

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public byte[] getBody() {
        return body;
    }

    public void setBody(byte[] body) {
        this.body = body;
    }

    public String getConsumerStatus() {
        return consumerStatus;
    }

    public void setConsumerStatus(String consumerStatus) {
        this.consumerStatus = consumerStatus;
    }
}
