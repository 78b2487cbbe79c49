/*
 * Receives replies to request-response messages on one NameServer address. The constructor starts
 * a push consumer in a group unique to this instance, subscribed to the reply topic with the
 * instance's random tag; its listener stores each reply under the message key and wakes waiters.
 * receive blocks on that same map until the reply for a msgId arrives or time runs out, then
 * removes it, so each reply is handed out once.
 */
package com.ai.aif.msgframe.common;

import com.ai.aif.msgframe.common.exception.MsgFrameClientException;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyContext;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.common.consumer.ConsumeFromWhere;
import org.apache.rocketmq.common.message.MessageExt;

/**
 * 请求-响应消息在一个NameServer地址上的回复接收端<br>
 */
public class ConsumerModel {

    /** 回复topic */
    private final String subject;

    /**
     * Position of the address in the subject's url list; it becomes part of the consumer group
     * name.
     */
    private final int index;

    private final String url;

    /** 创建时生成，进程只收到发给自己的回复 */
    private final String tag = UUID.randomUUID().toString();

    /** 消息key(请求的msgId)到回复内容 */
    private final Map<String, Serializable> replies = new HashMap<String, Serializable>();

    public ConsumerModel(String subject, int index, String url) throws MQClientException {
        this.subject = subject;
        this.index = index;
        this.url = url;
        // The group name contains the random tag, so no two instances share a group, even with the
        // same address and index.
        DefaultMQPushConsumer consumer = new DefaultMQPushConsumer(getClusterName());
        consumer.setNamesrvAddr(url);
        // The instance name is set to the address so that consumers for different addresses use
        // separate client instances.
        consumer.setInstanceName(url);
        consumer.setConsumeFromWhere(ConsumeFromWhere.CONSUME_FROM_FIRST_OFFSET);
        // The tag is the subscription expression, so only replies tagged with this instance's UUID
        // are delivered here.
        consumer.subscribe(subject, tag);
        consumer.registerMessageListener(new MessageListenerConcurrently() {
            @Override
            public ConsumeConcurrentlyStatus consumeMessage(List<MessageExt> msgs, ConsumeConcurrentlyContext context) {
                // Locks the map that receive waits on; notifyAll wakes every waiter, and each one
                // rechecks for its own msgId.
                synchronized (replies) {
                    for (MessageExt msg : msgs) {
                        // A later reply with the same key overwrites an earlier unread one;
                        // replies that no caller waits for stay in the map.
                        replies.put(msg.getKeys(), SerializationUtils.<Serializable>deserialize(msg.getBody()));
                    }
                    replies.notifyAll();
                }
                return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
            }
        });
        consumer.start();
    }

    /**
     * 等待msgId的请求的回复，timeout毫秒内未收到时抛出MsgFrameClientException
     */
    public Serializable receive(String msgId, long timeout) throws MsgFrameClientException, InterruptedException {
        long deadline = System.currentTimeMillis() + timeout;
        synchronized (replies) {
            // A loop rather than a single wait, because a wakeup may be for another msgId, so the
            // remaining time is recomputed on each pass.
            while (!replies.containsKey(msgId)) {
                long left = deadline - System.currentTimeMillis();
                // Checked before waiting because wait(0) would block with no limit; with timeout
                // 3000 and 3100 ms already spent, left is -100 and the exception is thrown. A
                // reply that is already present returns even when the timeout is zero.
                if (left <= 0) {
                    throw new MsgFrameClientException("等待回复超时" + timeout + "毫秒，msgId=" + msgId + " " + this);
                }
                replies.wait(left);
            }
            return replies.remove(msgId);
        }
    }

    public String getSubject() {
        return subject;
    }

    /** 回复消费组，每个进程独有 */
    public String getClusterName() {
        return "MF_REPLY_" + index + "_" + tag;
    }

    public String getTag() {
        return tag;
    }

    public int getIndex() {
        return index;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public String toString() {
        return "ConsumerModel[subject=" + subject + ", index=" + index + ", url=" + url + ", tag=" + tag + "]";
    }
}
