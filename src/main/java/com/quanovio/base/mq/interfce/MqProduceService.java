package com.quanovio.base.mq.interfce;

import com.quanovio.base.mq.bo.MqProduceSingleBO;

import java.util.List;

/**
 * Names the topics the application sends to; both producer pools find every bean of this type.
 */
public interface MqProduceService {

    /**
     * Each entry names a topic and a pid as property keys.
     */
    List<MqProduceSingleBO> producer();
}
