package com.quanovio.base.mq.interfce;

import com.quanovio.base.mq.bo.MqSubScribeSingleBO;
import com.quanovio.base.mq.exception.ResourceException;

/**
 * A message consumer bean; MqCunsumerSubscribe finds every bean of this type.
 */
public interface MqCunsumer {

    /**
     * Consumer id and topic as property keys, and the tag this consumer handles.
     */
    MqSubScribeSingleBO subscribe();

    /**
     * Any exception thrown here makes MqMessageListener redeliver the whole message later.
     */
    void execute(String tag, Object body) throws ResourceException;
}
