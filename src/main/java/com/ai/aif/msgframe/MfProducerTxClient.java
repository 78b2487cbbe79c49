/*
 * Sends transactional messages so that every send made on one thread joins a single transaction,
 * held in a static ThreadLocal of SendTransModel. sendOrderMsg first checks that the thread's
 * transaction is still open and that all its subjects belong to one center. It then routes the
 * message, binds the first routed tx producer to the thread and sends through that producer.
 * commit and rollback end the transaction on that producer and clear the thread's state, and a
 * failed send rolls back before rethrowing. sendMessageInTransaction stands apart: it routes at
 * random, sends a half message with a local transaction executer and returns null on failure.
 */
package com.ai.aif.msgframe;

import com.ai.aif.msgframe.common.IMsgForTxProducerInner;
import com.ai.aif.msgframe.common.ProducerModel;
import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.message.MsgFMessageTX;
import com.ai.aif.msgframe.common.model.impl.ContainerModel;
import com.ai.aif.msgframe.common.model.impl.SubjectModel;
import com.ai.aif.msgframe.common.route.ILoadBalanceStrategy;
import com.ai.aif.msgframe.common.route.impl.ConsistentHashStrategy;
import com.ai.aif.msgframe.common.route.impl.RandomStrategy;
import com.ai.aif.msgframe.common.util.StringUtils;
import com.ai.aif.msgframe.facade.IMsgForTxProducer;

import java.rmi.RemoteException;

import org.apache.rocketmq.client.producer.LocalTransactionExecuter;
import org.apache.rocketmq.client.producer.SendResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 事务消息生产者客户端<br>
 */
public class MfProducerTxClient implements IMsgForTxProducer {

    private static final Logger log = LoggerFactory.getLogger(MfProducerTxClient.class);

    /**
     * 客户端容器信息
     */
    protected static final ContainerModel CONTAINER = ContainerModel.getInstance();

    /**
     * 随机路由策略
     */
    private static final ILoadBalanceStrategy RANDOM_STRATEGY = new RandomStrategy();

    /**
     * 一致性Hash实现的负载均衡路由策略
     */
    private ConsistentHashStrategy CONSISTENT_HASH_STRATEGY;

    /**
     * 每个send线程对应一个的事务状态对象集合
     */
    private static final ThreadLocal<SendTransModel> threadLocalTX = new ThreadLocal<SendTransModel>();

    /**
     * 构造方法<br>
     */
    public MfProducerTxClient() {
        // Only the constructing thread gets its state here; other threads get theirs lazily in
        // checkCommitState. Because the ThreadLocal is static, every client instance on one thread
        // shares that state.
        threadLocalTX.set(new SendTransModel());
    }

    /**
     * 发送消息，可以通过消息<code>MessageFactory</code>消息工厂产生消息对象
     * 
     * @param subject
     *            消息发布与订阅的主题和目标定义
     * @param message
     *            发送的消息对象
     * @throws MsgFrameClientException
     *             发布未配置或者地址错误，或者发送错误等
     * @throws RemoteException
     *             参数：
     */
    @Override
    public void send(String subject, MsgFMessage message) throws MsgFrameClientException, RemoteException {
        try {
            // A null orderId makes getProducerModel route at random instead of by hash; exceptions
            // are wrapped again in MsgFrameClientException.
            this.sendOrderMsg(subject, message, null);
        } catch (Exception e) {
            throw new MsgFrameClientException(e.getMessage(), e);
        }
    }

    /**
     * 发送顺序消息，可以通过消息<code>MessageFactory</code>消息工厂产生消息对象
     * 如果消息失败，会出现异常，由于本消息属于事务消息，出现异常需要回滚。
     * 
     * @param subject
     *            消息发布与订阅的主题和目标定义
     * @param message
     *            发送的消息对象
     * @param orderId
     *            顺序消息表识，用于消息的路由
     * @throws Exception
     *             发布未配置或者地址错误，或者发送错误等
     */
    @Override
    public void sendOrderMsg(String subject, MsgFMessage message, String orderId) throws Exception {
        // This must run first, because checkSubjectBelongCenter reads the thread's state with no
        // null check and relies on it being created here.
        checkCommitState();

        checkSubjectBelongCenter(subject);

        message.setHeaderAttribute("topic", subject);
        // The orderId header is set even when orderId is null.
        message.setHeaderAttribute("orderId", orderId);
        MsgFMessageTX txMessage = new MsgFMessageTX(message, subject, orderId);
        //获取路由信息
        ProducerModel producerModel = getProducerModel(txMessage);
        // Queue type and real queue come from this routing, even when a tx producer bound by an
        // earlier send on this thread is reused below.
        txMessage.setQueueType(producerModel.isQueueType());
        txMessage.setRealQueue(producerModel.getRealQueue());
        try {
            if (null == threadLocalTX.get()) {
                threadLocalTX.set(new SendTransModel());
            }

            // Only the first send in a transaction binds a tx producer; each later send on this
            // thread goes through that same producer whatever routing returned, so one commit or
            // rollback covers them all.
            if (null == threadLocalTX.get().getTxProducer()) {
                IMsgForTxProducerInner tempTxProducer = producerModel.getTxProducer();
                tempTxProducer.setUsed(true);// 标记已使用
                threadLocalTX.get().setTxProducer(tempTxProducer);
            }

            threadLocalTX.get().getTxProducer().send(txMessage);
        } catch (Exception e) {
            log.error("离线事务消息失败", e);
            // 本条事务消息出现异常，执行rollback
            this.rollback();
            throw new MsgFrameClientException(e.getMessage(), e);
        }

    }

    /**
     * 提交<br>
     * 
     * @return boolean
     * @throws MsgFrameClientException
     *             参数：
     */
    @Override
    public boolean commit() throws MsgFrameClientException {
        try {
            // When no state or tx producer exists for this thread, commit does nothing and still returns true.
            if (null != threadLocalTX.get() && null != threadLocalTX.get().getTxProducer()) {
                // The state is marked committed before the producer is called, so further sends
                // are refused for as long as this state stays in place.
                threadLocalTX.get().setCommitted(true);
                threadLocalTX.get().getTxProducer().commit();
            }
        } catch (RemoteException e) {
            // A commit that fails remotely is turned into a rollback, which also clears the
            // thread's state.
            this.rollback();
            throw new MsgFrameClientException(e.getMessage(), e);
        }

        // Clearing the state means the next send on this thread starts a new transaction with a
        // fresh center and producer.
        threadLocalTX.remove();
        return true;
    }

    /**
     * 回滚<br>
     * 
     * @return boolean
     * @throws MsgFrameClientException
     *             参数：
     */
    @Override
    public boolean rollback() throws MsgFrameClientException {

        try {
            // As in commit, committed is set first, and nothing happens when no producer is bound.
            if (null != threadLocalTX.get() && null != threadLocalTX.get().getTxProducer()) {
                threadLocalTX.get().setCommitted(true);
                threadLocalTX.get().getTxProducer().rollback();
            }
        } catch (RemoteException e) {
            // The state is cleared even when the remote rollback fails.
            threadLocalTX.remove();
            throw new MsgFrameClientException(e.getMessage(), e);
        }

        threadLocalTX.remove();
        return true;
    }

    @Override
    public SendResult sendMessageInTransaction(final String subject, final MsgFMessage msg,
            final LocalTransactionExecuter executor) throws MsgFrameClientException {

        // Stays null when routing or the half-message send throws; the exception is only logged,
        // so a null result means the outcome is unknown.
        SendResult result = null;
        try {
            SubjectModel subjectModel = CONTAINER.findDestination(subject);
            ProducerModel producerModel = RANDOM_STRATEGY.routeProducer(subjectModel, msg, null);
            result = producerModel.getTxProducer().sendMessageInTransaction(msg, executor);
        } catch (Exception e) {
            // 如果half消息通道出现异常，无法知道消息是否发送成功
            log.error("half消息发送异常", e);
        }

        return result;
    }

    /**
     * 在提交或者回滚后的代码块中，返回不允许send
     * @throws MsgFrameClientException 参数：
     */
    private void checkCommitState() throws MsgFrameClientException {
        // Creates the thread's state when it is missing, so the later steps of sendOrderMsg can
        // read it.
        if (null == threadLocalTX.get()) {
            threadLocalTX.set(new SendTransModel());
        }
        // committed is set only by commit and rollback, and both then remove the state, so this
        // refuses a send only when that state was left in place.
        if (threadLocalTX.get().isCommitted()) {
            throw new MsgFrameClientException("线程【" + Thread.currentThread().toString() + "】事物已经提交，不允许send操作");
        }
    }

    /**
     * 判断主题所属中心是否与之前主题所属中心互斥<br>
     * 
     * @param subject
     * @throws MsgFrameClientException
     *             参数：
     */
    private void checkSubjectBelongCenter(String subject) throws MsgFrameClientException {
        // The first subject in a transaction fixes the center. Example: after a subject belonging
        // to center A, another subject of A passes and a subject of B throws, and the transaction
        // stays open.
        if (StringUtils.isBlank(threadLocalTX.get().getCenter())) {
            threadLocalTX.get().setCenter(CONTAINER.findDestination(subject).getCfg().getBelong());
        } else if (!threadLocalTX.get().getCenter().equals(CONTAINER.findDestination(subject).getCfg().getBelong())) {
            throw new MsgFrameClientException("事务消息暂时只支持同一个中心的主题，主题【name=" + subject + "，belong="
                    + CONTAINER.findDestination(subject).getCfg().getBelong() + "】所属中心与之前的主题所属的中心【"
                    + threadLocalTX.get().getCenter() + "】互斥");
        }
    }

    /**
     * 获取路由信息<br>
     * 
     * @param txMessage
     * @return
     * @throws MsgFrameClientException
     *             参数：
     */
    private ProducerModel getProducerModel(MsgFMessageTX txMessage) throws MsgFrameClientException {

        ProducerModel producerModel = null;
        // No orderId means random routing; otherwise the orderId is the hash key, and the strategy
        // is created on first use for each client instance.
        if (null == txMessage.getOrderId()) {
            producerModel = RANDOM_STRATEGY.routeProducer(CONTAINER.findDestination(txMessage.getSubject()),
                    txMessage.getMessage(), null);
        } else {
            if (null == this.CONSISTENT_HASH_STRATEGY) {
                this.CONSISTENT_HASH_STRATEGY = new ConsistentHashStrategy();
            }
            SubjectModel subjectModel = CONTAINER.findDestination(txMessage.getSubject());
            producerModel = this.CONSISTENT_HASH_STRATEGY.routeProducer(subjectModel, txMessage.getMessage(),
                    txMessage.getOrderId());
        }

        return producerModel;
    }

    /**
     * 
     * 备份被使用的事务对象的内部类，每个send线程都对应一个<br>
     * 
     * @ClassName: SendTransModel
     */
    class SendTransModel {

        /**
         * 本属性只在setCommitted方法中进行修改<br>
         * 用于标记事务状态。<br>
         * 如果已经提交或者回滚，则为true，无法再进行send操作;<br>
         * 否则为false，可以继续send消息<br>
         */
        private volatile boolean committed;

        /**
         * 所属中心<br>
         */
        private String center;

        /**
         * 由工厂生成的一个事物生产者
         */
        private IMsgForTxProducerInner txProducer;

        /**
         * @return committed
         */
        public boolean isCommitted() {
            return committed;
        }

        /**
         * @param committed
         *            the committed to set
         */
        public void setCommitted(boolean committed) {
            // Set only by commit and rollback; volatile makes the write visible across threads.
            this.committed = committed;
        }

        /**
         * @return center
         */
        public String getCenter() {
            return center;
        }

        /**
         * @param center
         *            the center to set
         */
        public void setCenter(String center) {
            this.center = center;
        }

        /**
         * @return txProducer
         */
        public IMsgForTxProducerInner getTxProducer() {
            return txProducer;
        }

        /**
         * @param txProducer
         *            the txProducer to set
         */
        public void setTxProducer(IMsgForTxProducerInner txProducer) {
            // Bound once per transaction by sendOrderMsg, which also marks the producer as used.
            this.txProducer = txProducer;
        }

    }

}
