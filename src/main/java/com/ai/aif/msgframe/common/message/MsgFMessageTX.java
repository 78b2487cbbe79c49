/*
 * Buffers one message with its subject, optional order key and target queue between a
 * transactional send and the commit that actually sends it.
 */
package com.ai.aif.msgframe.common.message;

/**
 * 事务消息，在提交前保存消息及其路由信息<br>
 */
public class MsgFMessageTX {

    private final MsgFMessage message;

    private final String subject;

    /**
     * Null means commit does a plain send; otherwise messages with equal values go to the same
     * queue.
     */
    private final String orderId;

    private boolean queueType;

    /**
     * Used by RocketMQTxProducer.commit as the topic, so it needs to be set before commit.
     */
    private String realQueue;

    public MsgFMessageTX(MsgFMessage message, String subject, String orderId) {
        this.message = message;
        this.subject = subject;
        this.orderId = orderId;
    }

    public MsgFMessage getMessage() {
        return message;
    }

    public String getSubject() {
        return subject;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setQueueType(boolean queueType) {
        this.queueType = queueType;
    }

    public String getRealQueue() {
        return realQueue;
    }

    public void setRealQueue(String realQueue) {
        this.realQueue = realQueue;
    }
}
