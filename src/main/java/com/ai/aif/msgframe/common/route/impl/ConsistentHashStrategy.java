/*
 * Routes a key to one of a subject's producers or reply consumers on a hash ring. Each call builds
 * a fresh ring from the nodes' toString values, so the same key and node list always give the same
 * node, and adding a node moves only some keys.
 */
package com.ai.aif.msgframe.common.route.impl;

import com.ai.aif.msgframe.common.ConsumerModel;
import com.ai.aif.msgframe.common.ProducerModel;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.model.impl.SubjectModel;
import com.ai.aif.msgframe.common.route.ILoadBalanceStrategy;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * 一致性Hash路由策略，相同的key总是路由到同一个生产者（消费者）<br>
 */
public class ConsistentHashStrategy implements ILoadBalanceStrategy {

    /** 每个节点在Hash环上的虚拟节点数 */
    private static final int VIRTUAL_NODES = 160;

    @Override
    public ProducerModel routeProducer(SubjectModel subjectModel, MsgFMessage message, String key) {
        return route(subjectModel.getProducers(), key);
    }

    /** 为请求-响应消息选择接收回复的消费者 */
    public ConsumerModel routeConsumer(SubjectModel subjectModel, MsgFMessage message, String key) {
        return route(subjectModel.getConsumers(), key);
    }

    private static <T> T route(List<T> nodes, String key) {
        // Every node gets 160 points keyed by its string plus #0 to #159, which spreads the keys
        // of a few nodes evenly.
        TreeMap<Long, T> ring = new TreeMap<Long, T>();
        for (T node : nodes) {
            for (int i = 0; i < VIRTUAL_NODES; i++) {
                ring.put(hash(node + "#" + i), node);
            }
        }
        // 顺时针找到第一个节点，越过环尾则回到环首
        Map.Entry<Long, T> entry = ring.ceilingEntry(hash(key));
        // ceilingEntry returns null when the key hashes past the last point, and the first entry
        // then closes the ring.
        return entry != null ? entry.getValue() : ring.firstEntry().getValue();
    }

    /** 取key的MD5摘要的前8字节 */
    private static long hash(String key) {
        return UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).getMostSignificantBits();
    }
}
