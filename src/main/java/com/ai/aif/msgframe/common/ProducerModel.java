/*
 * Owns one started TransactionMQProducer for a subject on one NameServer address and hands out
 * wrappers around it: a single RocketMQProducer for plain and ordered sends, and a growing pool of
 * RocketMQTxProducer instances for transactions. Every wrapper shares the one client and is built
 * with the configured real queue as its topic.
 */
package com.ai.aif.msgframe.common;

import com.ai.aif.msgframe.common.cfg.MsgFrameCfg;
import com.ai.aif.msgframe.common.rocketmq.RocketMQProducer;
import com.ai.aif.msgframe.common.rocketmq.RocketMQTxProducer;

import java.util.ArrayList;
import java.util.List;

import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.client.producer.LocalTransactionState;
import org.apache.rocketmq.client.producer.TransactionCheckListener;
import org.apache.rocketmq.client.producer.TransactionMQProducer;
import org.apache.rocketmq.common.message.MessageExt;

/**
 * 主题在一个NameServer地址上的生产者<br>
 */
public class ProducerModel {

    private final String name;

    private final MsgFrameCfg cfg;

    private final TransactionMQProducer producer;

    private final RocketMQProducer normalProducer;

    private final List<RocketMQTxProducer> txProducers = new ArrayList<RocketMQTxProducer>();

    public ProducerModel(String subject, int index, String url, MsgFrameCfg cfg) throws MQClientException {
        // Also returned by toString; ConsistentHashStrategy hashes it, and the index and url keep
        // it distinct among one subject's producers.
        this.name = "ProducerModel[subject=" + subject + ", index=" + index + ", url=" + url + ", queue=" + cfg.getQueue() + "]";
        this.cfg = cfg;
        // Group name built from subject and index; subject ORDER at index 1 gives
        // MF_PRODUCER_ORDER_1.
        producer = new TransactionMQProducer("MF_PRODUCER_" + subject + "_" + index);
        producer.setNamesrvAddr(url);
        // 每个NameServer地址使用各自的客户端实例
        producer.setInstanceName(url);
        // This check listener is where the broker's status checks on half messages sent through
        // sendMessageInTransaction arrive.
        producer.setTransactionCheckListener(new TransactionCheckListener() {
            @Override
            public LocalTransactionState checkLocalTransactionState(MessageExt msg) {
                // 本地事务状态由执行器给出，回查时无从得知
                return LocalTransactionState.UNKNOW;
            }
        });
        producer.start();
        normalProducer = new RocketMQProducer(producer, cfg.getQueue());
    }

    public RocketMQProducer getNormalProducer() {
        return normalProducer;
    }

    /** 返回一个未被事务使用的事务生产者，都在使用时新建一个 */
    public synchronized IMsgForTxProducerInner getTxProducer() {
        for (RocketMQTxProducer txProducer : txProducers) {
            if (!txProducer.isUsed()) {
                return txProducer;
            }
        }
        // A new instance shares the single client, so growing the pool adds message buffers, not
        // connections.
        RocketMQTxProducer txProducer = new RocketMQTxProducer(producer, cfg.getQueue());
        txProducers.add(txProducer);
        return txProducer;
    }

    public boolean isQueueType() {
        return cfg.isQueueType();
    }

    public String getRealQueue() {
        return cfg.getQueue();
    }

    @Override
    public String toString() {
        return name;
    }
}
