package com.ai.aif.msgframe.common.ex.exception;

import com.ai.aif.msgframe.common.message.MsgFMessage;

/**
 * 生产端异常处理接口，由使用者实现并在配置中指定类名<br>
 */
public interface IExceptionPersitence {

    /** 处理发送失败的消息，centerName为主题所属中心 */
    void processException(MsgFMessage message, String centerName, String subject, Exception e);
}
