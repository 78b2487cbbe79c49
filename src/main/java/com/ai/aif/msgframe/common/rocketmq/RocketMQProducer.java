/*
 * Sends plain and ordered messages to one fixed topic through a shared producer, converting each
 * MsgFMessage with toMessage, which is also used by the transactional producer.
 */
package com.ai.aif.msgframe.common.rocketmq;

import com.ai.aif.msgframe.common.CompletionListener;
import com.ai.aif.msgframe.common.message.MsgFMessage;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.client.producer.SendCallback;
import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.client.producer.selector.SelectMessageQueueByHash;
import org.apache.rocketmq.common.message.Message;

/**
 * 普通消息生产者，发送到主题的真实队列<br>
 */
public class RocketMQProducer {

    private final DefaultMQProducer producer;

    private final String topic;

    public RocketMQProducer(DefaultMQProducer producer, String topic) {
        this.producer = producer;
        this.topic = topic;
    }

    /** 异步发送并回调listener，listener为null时发送oneway */
    public void send(final MsgFMessage message, final CompletionListener listener) throws Exception {
        // A null listener switches to oneway, which returns no result and reports no broker-side
        // failure.
        if (listener == null) {
            producer.sendOneway(toMessage(topic, message));
            return;
        }
        producer.send(toMessage(topic, message), new SendCallback() {
            @Override
            public void onSuccess(SendResult sendResult) {
                listener.onCompletion(message);
            }

            @Override
            public void onException(Throwable e) {
                // A Throwable that is not an Exception is wrapped, so the listener always receives
                // an Exception.
                listener.onException(message, e instanceof Exception ? (Exception) e : new Exception(e));
            }
        });
    }

    /** 同步发送，相同orderId的消息进入同一个队列 */
    public void sendOrderMsg(MsgFMessage message, String orderId) throws Exception {
        // Synchronous; SelectMessageQueueByHash picks the queue from the orderId's hash, so equal
        // orderIds always use the same queue and keep their send order.
        producer.send(toMessage(topic, message), new SelectMessageQueueByHash(), orderId);
    }

    /**
     * Tag is the filter tag, key is the msgId, and the body is the serialized MsgFMessage with its
     * headers.
     */
    static Message toMessage(String topic, MsgFMessage message) {
        return new Message(topic, message.getFilterTag(), message.getMsgId(), SerializationUtils.serialize(message));
    }
}
