/*
 * Holds a subject's configuration together with one producer per configured address and, when a
 * reply topic is set, one reply consumer per address. Since getUrls never returns an empty array,
 * every subject has at least one producer.
 */
package com.ai.aif.msgframe.common.model.impl;

import com.ai.aif.msgframe.common.ConsumerModel;
import com.ai.aif.msgframe.common.ProducerModel;
import com.ai.aif.msgframe.common.cfg.MsgFrameCfg;

import java.util.ArrayList;
import java.util.List;

import org.apache.rocketmq.client.exception.MQClientException;

/**
 * 主题信息：目标配置及每个地址的生产者和回复消费者<br>
 */
public class SubjectModel {

    private final MsgFrameCfg destination;

    private final List<ProducerModel> producers = new ArrayList<ProducerModel>();

    private final List<ConsumerModel> consumers = new ArrayList<ConsumerModel>();

    public SubjectModel(String name, MsgFrameCfg destination) throws MQClientException {
        this.destination = destination;
        String[] urls = destination.getUrls();
        // Index i ties the producer and consumer of an address together; urls a,b give index 0 for
        // a and 1 for b.
        for (int i = 0; i < urls.length; i++) {
            producers.add(new ProducerModel(name, i, urls[i], destination));
            // Consumers are either none or one per producer, with matching indices.
            if (destination.getReply() != null) {
                consumers.add(new ConsumerModel(destination.getReply(), i, urls[i]));
            }
        }
    }

    public MsgFrameCfg getCfg() {
        return destination;
    }

    public MsgFrameCfg getDestination() {
        return destination;
    }

    public List<ProducerModel> getProducers() {
        return producers;
    }

    public List<ConsumerModel> getConsumers() {
        return consumers;
    }
}
