/*
 * Runnable demo that starts a local broker and consumers, then calls each producer operation once
 * and prints the results; the tests reuse its helpers and queues. It is also the configured
 * producer exception handler: failed sends reach processException, which records them in FAILED,
 * while successful asynchronous sends reach LISTENER and are recorded in COMPLETED. Both queues
 * are static, so records from main and from every test gather in the same place until they are
 * polled.
 */
import com.ai.aif.msgframe.MfProducerInner;
import com.ai.aif.msgframe.MfProducerTxClient;
import com.ai.aif.msgframe.common.CompletionListener;
import com.ai.aif.msgframe.common.ex.exception.IExceptionPersitence;
import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.message.MsgFMessage;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.rocketmq.client.producer.LocalTransactionExecuter;
import org.apache.rocketmq.client.producer.LocalTransactionState;
import org.apache.rocketmq.common.message.Message;

/**
 * 示例：启动stubs，每项功能执行一次并打印结果；也是配置中的生产端异常处理类<br>
 */
public class Example implements IExceptionPersitence {

    /** {消息, 中心, 主题, 异常} */
    public static final BlockingQueue<Object[]> FAILED = new LinkedBlockingQueue<Object[]>();

    /** 发送成功回调的消息 */
    public static final BlockingQueue<MsgFMessage> COMPLETED = new LinkedBlockingQueue<MsgFMessage>();

    /**
     * Shared async callback: only a success is queued in COMPLETED, while a failure is printed and
     * recorded nowhere.
     */
    static final CompletionListener LISTENER = new CompletionListener() {
        @Override
        public void onCompletion(MsgFMessage message) {
            System.out.println("send回调成功: " + message.getBody());
            COMPLETED.add(message);
        }

        @Override
        public void onException(MsgFMessage message, Exception e) {
            System.out.println("send回调失败: " + e);
        }
    };

    /**
     * Each call adds one array ordered message, center, subject, exception, so readers index it 0
     * to 3.
     */
    @Override
    public void processException(MsgFMessage message, String centerName, String subject, Exception e) {
        System.out.println("异常处理: " + centerName + " " + subject + " " + message);
        FAILED.add(new Object[] {message, centerName, subject, e});
    }

    static MsgFMessage message(String body) {
        MsgFMessage message = new MsgFMessage();
        message.setBody(body);
        return message;
    }

    /**
     * The executor ignores the message and always reports the given state, so the half message's
     * fate is fixed in advance; COMMIT_MESSAGE lets it be delivered.
     */
    static LocalTransactionExecuter executor(final LocalTransactionState state) {
        return new LocalTransactionExecuter() {
            @Override
            public LocalTransactionState executeLocalTransactionBranch(Message msg, Object arg) {
                return state;
            }
        };
    }

    public static void main(String[] args) throws Exception {
        LocalBroker.start();
        ConsumerService.start("ORDER_Q", "BILL_Q");

        MfProducerInner producer = new MfProducerInner();
        producer.send("ORDER", message("普通消息"), LISTENER);
        producer.sendOneway("ORDER", message("oneway消息"));
        for (int i = 0; i < 3; i++) {
            producer.sendOrderMsg("ORDER", message("顺序消息" + i), "order-1");
        }
        System.out.println("syncSend返回: " + producer.syncSend("ORDER", message("请求消息")));
        try {
            // The send to BROKEN is expected to fail, and the catch lets main go on to the
            // transactional part.
            producer.send("BROKEN", message("失败消息"), null);
        } catch (MsgFrameClientException e) {
            System.out.println("重发后失败: " + e);
        }

        MfProducerTxClient txClient = new MfProducerTxClient();
        txClient.send("ORDER", message("事务消息"));
        txClient.sendOrderMsg("ORDER", message("事务顺序消息"), "order-2");
        txClient.commit();
        // Staged after the commit and then dropped by rollback, so it should never reach a
        // consumer.
        txClient.send("ORDER", message("被回滚的事务消息"));
        txClient.rollback();
        System.out.println("half消息: " + txClient.sendMessageInTransaction("ORDER", message("half消息"),
                executor(LocalTransactionState.COMMIT_MESSAGE)).getSendStatus());

        // Waits up to 10000 ms for the half message, then exits explicitly because the started
        // clients are never shut down here.
        ConsumerService.await("half消息", 1, 10000);
        System.exit(0);
    }
}
