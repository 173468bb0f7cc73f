package com.quanovio.base.mq.bo;

/**
 * consumerId and topic are property keys resolved through propertyConfigurer; tag is used as is.
 */
public class MqSubScribeSingleBO {

    private String consumerId;
    private String topic;
    /**
     * Compared with equals against Message.getTag, so case matters and a null tag never matches.
     */
    private String tag;

    public String getConsumerId() {
        return consumerId;
    }

    public void setConsumerId(String consumerId) {
        this.consumerId = consumerId;
    }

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
}
