/*
 * Contract for a per-transaction producer that buffers messages until commit or rollback, and that
 * can also send a RocketMQ half message whose outcome an executor decides.
 */
package com.ai.aif.msgframe.common;

import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.message.MsgFMessageTX;

import java.rmi.RemoteException;

import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.client.producer.LocalTransactionExecuter;
import org.apache.rocketmq.client.producer.SendResult;

/**
 * 内部事务消息生产者，事务期间绑定到一个send线程：send暂存，commit发送，rollback丢弃<br>
 */
public interface IMsgForTxProducerInner {

    /**
     * Marks the instance as taken; ProducerModel.getTxProducer only hands out instances whose flag
     * is false.
     */
    void setUsed(boolean used);

    void send(MsgFMessageTX message);

    void commit() throws RemoteException;

    void rollback() throws RemoteException;

    /** 发送half消息并以executor执行本地事务 */
    SendResult sendMessageInTransaction(MsgFMessage message, LocalTransactionExecuter executor)
            throws MQClientException;
}
