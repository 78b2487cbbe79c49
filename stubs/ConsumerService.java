/*
 * Stands in for a consumer application: start subscribes one orderly consumer to the given topics
 * from their first offset and deserializes each body. When msg_isNeedReturn is "true" it sends a
 * "reply:" body to msg_subject_name, then records the message; await polls every 100 ms for
 * matching bodies.
 */
import com.ai.aif.msgframe.common.message.MsgFMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.consumer.listener.ConsumeOrderlyContext;
import org.apache.rocketmq.client.consumer.listener.ConsumeOrderlyStatus;
import org.apache.rocketmq.client.consumer.listener.MessageListenerOrderly;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.common.consumer.ConsumeFromWhere;
import org.apache.rocketmq.common.message.Message;
import org.apache.rocketmq.common.message.MessageExt;

/**
 * 测试和示例用，代替消费方应用：顺序消费给定队列，记录并打印消息，以"reply:"加正文回复请求<br>
 */
public final class ConsumerService {

    private static final List<MsgFMessage> RECEIVED = new CopyOnWriteArrayList<MsgFMessage>();

    private static DefaultMQProducer replier;

    /** 每个JVM只在第一次调用时启动 */
    public static synchronized void start(String... queues) throws Exception {
        if (replier != null) {
            return;
        }
        replier = new DefaultMQProducer("MF_STUB_REPLIER");
        replier.setNamesrvAddr(LocalBroker.NAMESRV);
        replier.start();
        DefaultMQPushConsumer consumer = new DefaultMQPushConsumer("MF_STUB_CONSUMER");
        consumer.setNamesrvAddr(LocalBroker.NAMESRV);
        consumer.setConsumeFromWhere(ConsumeFromWhere.CONSUME_FROM_FIRST_OFFSET);
        for (String queue : queues) {
            consumer.subscribe(queue, "*");
        }
        consumer.registerMessageListener(new MessageListenerOrderly() {
            @Override
            public ConsumeOrderlyStatus consumeMessage(List<MessageExt> msgs, ConsumeOrderlyContext context) {
                for (MessageExt ext : msgs) {
                    MsgFMessage message = SerializationUtils.deserialize(ext.getBody());
                    System.out.println("ConsumerService收到[" + ext.getTopic() + "]: " + message);
                    if ("true".equals(message.getHeaderAttribute("msg_isNeedReturn"))) {
                        try {
                            replier.send(new Message(message.getHeaderAttribute("msg_subject_name"), message.getFilterTag(),
                                    message.getMsgId(), SerializationUtils.serialize("reply:" + message.getBody())));
                        } catch (Exception e) {
                            return ConsumeOrderlyStatus.SUSPEND_CURRENT_QUEUE_A_MOMENT;
                        }
                    }
                    RECEIVED.add(message);
                }
                return ConsumeOrderlyStatus.SUCCESS;
            }
        });
        consumer.start();
    }

    /** 等待正文含text的消息到达count条或超时，返回已到达的这些消息 */
    public static List<MsgFMessage> await(String text, int count, long timeoutMillis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        List<MsgFMessage> found = new ArrayList<MsgFMessage>();
        while (found.size() < count && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
            found.clear();
            for (MsgFMessage message : RECEIVED) {
                if (String.valueOf(message.getBody()).contains(text)) {
                    found.add(message);
                }
            }
        }
        return found;
    }
}
