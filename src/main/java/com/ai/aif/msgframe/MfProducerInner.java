/*
 * Sends non-transactional messages to a subject's destination and picks a producer for each
 * message. sendInner routes at random for plain and oneway sends, while sendOrderMsg routes by
 * orderId and syncSend routes to a consumer by message id, both through a consistent hash strategy
 * created on first use. send wraps sendInner in a retry loop for IOException failures, and
 * syncSend goes through send before it blocks for a reply. Failed messages go to
 * handleFailedMessages, which runs a configured exception persistence class on a shared six-thread
 * pool created when first needed. All routing and configuration come from the process-wide
 * ContainerModel singleton.
 */
package com.ai.aif.msgframe;

import com.ai.aif.msgframe.common.CompletionListener;
import com.ai.aif.msgframe.common.ConsumerModel;
import com.ai.aif.msgframe.common.ProducerModel;
import com.ai.aif.msgframe.common.ex.exception.IExceptionPersitence;
import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.model.impl.ContainerModel;
import com.ai.aif.msgframe.common.model.impl.SubjectModel;
import com.ai.aif.msgframe.common.route.ILoadBalanceStrategy;
import com.ai.aif.msgframe.common.route.impl.ConsistentHashStrategy;
import com.ai.aif.msgframe.common.route.impl.RandomStrategy;
import com.ai.aif.msgframe.common.thread.ThreadFactoryImpl;
import com.ai.aif.msgframe.common.util.ObjectInstanceLoaderHelper;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 非事务消息提供者支持类<br>
 * 不支持事务消息的发送<br>
 */
public final class MfProducerInner {

    private static final Logger logger = LoggerFactory.getLogger(MfProducerInner.class);

    /**
     * 客户端容器信息
     */
    protected static final ContainerModel CONTAINER = ContainerModel.getInstance();
    
    /**
     * Lock object for the double-checked creation of producerExceptionexecutor; it is static, so
     * all instances share one pool.
     */
    private static Object obj = new Object();
    
    /**
     * Stays null until a producer exception class is configured and a send has failed; this class
     * never replaces or shuts it down.
     */
    private static ExecutorService producerExceptionexecutor;

    /**
     * 随机路由策略
     */
    private static final ILoadBalanceStrategy RANDOM_STRATEGY = new RandomStrategy();

    /**
     * 一致性Hash实现的负载均衡路由策略
     */
    private ConsistentHashStrategy CONSISTENT_HASH_STRATEGY;

    /**
     * 发送普通消息
     *
     * @param subject           消息主题
     * @param message        消息对象
     * @param completionListener 回调监听器，null时表示发送oneway
     * @throws MsgFrameClientException, RemoteException
     */
    public void send(String subject, final MsgFMessage message, final CompletionListener completionListener)
            throws MsgFrameClientException, RemoteException {
        // The topic header is set before the first attempt, and sendInner sets it again, so every
        // retry carries the same value.
        try {
            message.setHeaderAttribute("topic", subject);
            sendInner(subject, message, completionListener);
        } catch (Exception e) {
        	// These defaults apply when no producer config exists: one retry after 1000 ms.
        	int resenddelay=1000;
        	int resendTimes =1;
        	if(null!= CONTAINER.getCfg().getProducerCfg()) {  
        		resenddelay = CONTAINER.getCfg().getProducerCfg().getResenddelay();
        		resendTimes = CONTAINER.getCfg().getProducerCfg().getResendTimes();
        	}
        	// Only IOException failures are retried, and java.rmi.RemoteException is one of them;
        	// any other failure goes to the exception handler and is rethrown at once.
        	if (!(e instanceof java.io.IOException)){
        		handleFailedMessages(subject, message, e);
                throw e;
        	}
        	// flag counts retry attempts from 1. Example: resendTimes 2 and resenddelay 1000 give
        	// up to two retries, each after a 1000 ms sleep, and the first success returns.
        	int flag = 1;
        	while(flag<=resendTimes){
        		try {
                	logger.error("消息中间件发送消息异常,稍后"+resenddelay+"毫秒尝试第"+flag+"重发,消息主题："+subject+" 消息信息:"+message, e);
                	// sleep is static and pauses the calling thread, so the caller stays blocked
                	// for the whole retry sequence.
                	Thread.currentThread().sleep(resenddelay);
                	sendInner(subject, message, completionListener);
                	logger.info("消息中间件发送消息异常,第"+flag+"重发,重发已经成功,消息主题："+subject+" 消息信息:"+message);
                	return;
                } catch (Exception e2) {
                	++flag;
                	// A non-IO failure during a retry ends the loop; the handler receives the
                	// retry's exception, while the original exception is the one thrown.
                	if(!(e2 instanceof java.io.IOException)){
                		logger.error("msgframe消息重发遇到内部错误，", e2);
                		handleFailedMessages(subject, message, e2);
                        throw e;
                	}
                }
        	}
        	// This is reached when every retry failed with an IOException, which leaves flag at
        	// resendTimes+1 (3 in the example above), so the original failure is reported and
        	// rethrown.
        	if(flag==resendTimes+1){
        		handleFailedMessages(subject, message, e);
                throw e;
        	}
        }
    }

    /**
     * 发送普通oneway消息
     *
     * @param subject           消息主题
     * @param message        消息对象
     * @throws MsgFrameClientException, RemoteException
     */
    public void sendOneway(String subject, final MsgFMessage message)
            throws MsgFrameClientException, RemoteException {
        // Oneway sends pass a null listener and are never retried; any failure goes straight to
        // the handler and is rethrown.
        try {
            message.setHeaderAttribute("topic", subject);
            sendInner(subject, message, null);
        } catch (Exception e) {
            handleFailedMessages(subject, message, e);
            throw e;
        }
    }

    /**
     * 发送顺序消息
     *
     * @param subject           消息主题
     * @param message        消息对象
     * @param orderId 消息顺序标识
     * @throws Exception 发送异常
     */
    public void sendOrderMsg(String subject, MsgFMessage message, String orderId) throws Exception {
        //V1->V2兼容
        compatibleV1Message(message);
        message.setHeaderAttribute("topic", subject);
        SubjectModel subjectModel = CONTAINER.findDestination(subject);
        // The strategy is created on the first ordered or request-response send and kept for this
        // instance; no lock guards its creation.
        if (this.CONSISTENT_HASH_STRATEGY == null) {
            CONSISTENT_HASH_STRATEGY = new ConsistentHashStrategy();
        }
        // orderId is the routing key here, so the hash strategy picks the producer from it rather
        // than at random.
        ProducerModel producerModel = CONSISTENT_HASH_STRATEGY.routeProducer(subjectModel, message, orderId);
        logger.debug("开始发送顺序消息，消息路由信息，顺序id:" + orderId + "  消息信息" + message + "--->" + producerModel.toString());
        producerModel.getNormalProducer().sendOrderMsg(message, orderId);
    }

    /**
     * 请求-响应方式消息
     *
     * @param subject 消息主题
     * @param message 消息内容
     * @return 返回结果
     * @throws Exception 发送异常
     */
    public Serializable syncSend(String subject, MsgFMessage message) throws Exception {
        //V1->V2兼容
        compatibleV1Message(message);
        SubjectModel subjectModel = CONTAINER.findDestination(subject);
        if (this.CONSISTENT_HASH_STRATEGY == null) {
            CONSISTENT_HASH_STRATEGY = new ConsistentHashStrategy();
        }
        message.setHeaderAttribute("topic", subject);
        // The consumer is chosen by hashing the message id, the same id later used to wait for the
        // reply.
        ConsumerModel consumerModel = CONSISTENT_HASH_STRATEGY.routeConsumer(subjectModel, message, message.getMsgId());
        // These headers tell the receiving side that a reply is expected and give the subject,
        // cluster, consumer index and broker URL it belongs to; they must be set before send is
        // called.
        message.setHeaderAttribute("msg_isNeedReturn", "true");
        message.setHeaderAttribute("msg_subject_name", consumerModel.getSubject());
        message.setHeaderAttribute("msg_cluster", consumerModel.getClusterName());
        message.setFilterTag(consumerModel.getTag());
        message.setHeaderAttribute("msg_index", String.valueOf(consumerModel.getIndex()));
        //加入消费者url
        message.setHeaderAttribute("msg_broker_url", consumerModel.getUrl());
        //发送消息
        send(subject, message, null);
        logger.debug("开始监听回调消息，消息路由信息--->" + consumerModel.toString());
        // Blocks on the chosen consumer for a reply keyed by the same message id, up to the
        // configured reply timeout, 3000 ms when no producer config is present.
        return consumerModel.receive(message.getMsgId(), null != CONTAINER.getCfg().getProducerCfg()
                ? CONTAINER.getCfg().getProducerCfg().getReplyTimeOut() : 3000);
    }
    
    /**
     * Returns without action when no producer exception class is configured; otherwise the
     * handling runs asynchronously, so the caller's rethrow does not wait for it.
     */
    private void handleFailedMessages(final String subject, final MsgFMessage message, final Exception e){
    	checkloadProducerExceptionexecutor();
    	// 未配置生产端异常处理类时不做处理
    	if (producerExceptionexecutor == null) {
    		return;
    	}
    	producerExceptionexecutor.execute(new Runnable(){
			@Override
			public void run() {
				// The class name is read again at run time, and the handler instance comes from a
				// cache keyed by that name.
				String className = CONTAINER.getCfg().getPersistence().getExceptionPersistence().getProducerExceptionClass();
				try{  
					logger.error("开始调用错误处理接口，消息对象 "+message+" 接口名称"+className,e);
					IExceptionPersitence exceptionPersitence = (IExceptionPersitence) ObjectInstanceLoaderHelper.getCacheObjectByClassName(className);
					SubjectModel subjectModel =  CONTAINER.findDestination(subject);
					// The destination's belong value is passed to the handler as the center name.
					String centerName = subjectModel.getDestination().getBelong();
					exceptionPersitence.processException(message, centerName, subject, e);
				}catch(Exception e1){
					logger.error("生产端异常处理类配置错误"+className,e1);
				}
			}
        });
    }
    
    private void checkloadProducerExceptionexecutor(){
    	// The pool is created only when persistence, exception persistence and the producer
    	// exception class are all configured.
    	if(null != CONTAINER.getCfg().getPersistence() && null != CONTAINER.getCfg().getPersistence().getExceptionPersistence() && null !=CONTAINER.getCfg().getPersistence().getExceptionPersistence().getProducerExceptionClass()){
    		if(producerExceptionexecutor==null){
    			// Double-checked locking on obj, so that concurrent failing senders create a
    			// single pool of 6 threads.
    			synchronized(obj){
    				if(producerExceptionexecutor==null){
    					producerExceptionexecutor = Executors.newFixedThreadPool(6, new ThreadFactoryImpl("ProducerExecutorThread_"));
    				}
    			}
    		} 
    	}
    }
    
    /**
     * 发送消息
     *
     * @param subject           消息主题
     * @param message        消息内容
     * @param completionListener 回调监听器，如果为null则发送的是oneWay消息
     * @throws MsgFrameClientException 发送异常
     */
    private void sendInner(String subject, final MsgFMessage message, CompletionListener completionListener)
            throws MsgFrameClientException, RemoteException {
      //V1->V2兼容
        compatibleV1Message(message);
        message.setHeaderAttribute("topic", subject);
        SubjectModel subjectModel = CONTAINER.findDestination(subject);
        // Every message sent here is routed at random among the subject's producers; the key
        // argument is null because random routing needs none.
        ProducerModel producerModel = RANDOM_STRATEGY.routeProducer(subjectModel, message, null);
        if (logger.isDebugEnabled()) {
            logger.debug("开始发送消息，消息路由信息--->" + producerModel.toString() + " 消息信息：" + message);
        }
        try {
            // A null listener makes this a oneway send; any exception from the producer is wrapped
            // in MsgFrameClientException with its message and cause kept.
            producerModel.getNormalProducer().send(message, completionListener);
        } catch (Exception e) {
            throw new MsgFrameClientException(e.getMessage(), e);
        }
    }

    /**
     * V1->V2兼容方法，目前为空
     *
     * @param message 消息对象
     */
    private void compatibleV1Message(MsgFMessage message) {
    }

}
