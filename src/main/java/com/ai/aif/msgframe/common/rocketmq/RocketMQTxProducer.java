/*
 * Buffers a transaction's messages in memory: send only appends, commit sends them all through the
 * shared client in list order and then resets, and rollback clears the list and releases the
 * instance back to ProducerModel's pool. sendMessageInTransaction bypasses the buffer and sends a
 * half message right away.
 */
package com.ai.aif.msgframe.common.rocketmq;

import com.ai.aif.msgframe.common.IMsgForTxProducerInner;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.message.MsgFMessageTX;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.client.producer.LocalTransactionExecuter;
import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.client.producer.TransactionMQProducer;
import org.apache.rocketmq.client.producer.selector.SelectMessageQueueByHash;
import org.apache.rocketmq.common.message.Message;

/**
 * 事务消息生产者：暂存一个事务的消息，提交时发送，回滚时丢弃<br>
 */
public class RocketMQTxProducer implements IMsgForTxProducerInner {

    private final TransactionMQProducer producer;

    private final String topic;

    /**
     * An unsynchronized list, so each instance should be used by one thread during a transaction.
     */
    private final List<MsgFMessageTX> messages = new ArrayList<MsgFMessageTX>();

    /**
     * Volatile so that a release on the transaction's thread is seen by getTxProducer scanning
     * from another thread.
     */
    private volatile boolean used;

    public RocketMQTxProducer(TransactionMQProducer producer, String topic) {
        this.producer = producer;
        this.topic = topic;
    }

    public boolean isUsed() {
        return used;
    }

    @Override
    public void setUsed(boolean used) {
        this.used = used;
    }

    @Override
    public void send(MsgFMessageTX message) {
        messages.add(message);
    }

    @Override
    public void commit() throws RemoteException {
        try {
            for (MsgFMessageTX tx : messages) {
                // The topic comes from each buffered message's real queue, not from this
                // instance's topic field.
                Message msg = RocketMQProducer.toMessage(tx.getRealQueue(), tx.getMessage());
                if (tx.getOrderId() == null) {
                    producer.send(msg);
                } else {
                    producer.send(msg, new SelectMessageQueueByHash(), tx.getOrderId());
                }
            }
        } catch (Exception e) {
            // Messages sent before the failing one stay sent, and the finally block drops the
            // rest.
            throw new RemoteException("事务消息提交失败", e);
        } finally {
            // 提交后同回滚一样清空并释放
            rollback();
        }
    }

    @Override
    public void rollback() {
        messages.clear();
        used = false;
    }

    @Override
    public SendResult sendMessageInTransaction(MsgFMessage message, LocalTransactionExecuter executor)
            throws MQClientException {
        // The executor runs the local transaction and its returned state decides delivery; the
        // argument passed to it is always null.
        return producer.sendMessageInTransaction(RocketMQProducer.toMessage(topic, message), executor, null);
    }
}
