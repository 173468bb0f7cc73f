package com.quanovio.base.mq.bo;

/**
 * topic and pid are property keys resolved through propertyConfigurer.
 */
public class MqProduceSingleBO {

    /**
     * Both fields stay null until set, and this class checks neither.
     */
    private String topic;
    private String pid;

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }
}
