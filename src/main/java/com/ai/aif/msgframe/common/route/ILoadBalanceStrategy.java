package com.ai.aif.msgframe.common.route;

import com.ai.aif.msgframe.common.ProducerModel;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.model.impl.SubjectModel;

/**
 * 负载均衡路由策略<br>
 */
public interface ILoadBalanceStrategy {

    /** 按路由键(可为null)为消息选择主题的一个生产者 */
    ProducerModel routeProducer(SubjectModel subjectModel, MsgFMessage message, String key);
}
