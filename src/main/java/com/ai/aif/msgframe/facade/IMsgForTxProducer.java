/*
 * Subject-name facade for transactional sends: send and sendOrderMsg add to the current
 * transaction, commit and rollback end it with a boolean result, and sendMessageInTransaction
 * sends a half message whose delivery follows the executor's local transaction state.
 */
package com.ai.aif.msgframe.facade;

import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.message.MsgFMessage;

import java.rmi.RemoteException;

import org.apache.rocketmq.client.producer.LocalTransactionExecuter;
import org.apache.rocketmq.client.producer.SendResult;

/**
 * 事务消息生产者接口<br>
 */
public interface IMsgForTxProducer {

    void send(String subject, MsgFMessage message) throws MsgFrameClientException, RemoteException;

    void sendOrderMsg(String subject, MsgFMessage message, String orderId) throws Exception;

    boolean commit() throws MsgFrameClientException;

    boolean rollback() throws MsgFrameClientException;

    SendResult sendMessageInTransaction(String subject, MsgFMessage msg, LocalTransactionExecuter executor)
            throws MsgFrameClientException;
}
