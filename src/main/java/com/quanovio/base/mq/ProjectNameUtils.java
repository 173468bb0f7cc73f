package com.quanovio.base.mq;

/**
 * 是否需要排除部分 MqCunsumer 消费者；为 true 时，INTERFACE_MQ_CONSUMER 中配置的 ConsumerId 对应的消费者不会启动。
 */

public final class ProjectNameUtils {

    /**
     * When true, consumers listed in INTERFACE_MQ_CONSUMER are skipped.
     */
    private boolean isNeed;

    public void setNeed(boolean isNeed) {
        this.isNeed = isNeed;
    }

    public boolean isNeedExcludeMqConsumer() {
        return isNeed;
    }

}
