/*
 * Checked exception for client-side send failures; as an IOException subclass, IOException
 * handlers also catch it.
 */
package com.ai.aif.msgframe.common.exception;

import java.io.IOException;

/**
 * 消息框架客户端异常<br>
 * 发送失败统一包装为本异常，作为IOException可被重发<br>
 */
public class MsgFrameClientException extends IOException {

    private static final long serialVersionUID = 1L;

    public MsgFrameClientException(String message) {
        super(message);
    }

    public MsgFrameClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
