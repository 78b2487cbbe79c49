/*
 * Callback pair for asynchronous sends: one method for success, one for failure.
 */
package com.ai.aif.msgframe.common;

import com.ai.aif.msgframe.common.message.MsgFMessage;

/**
 * 异步发送回调监听器<br>
 */
public interface CompletionListener {

    void onCompletion(MsgFMessage message);

    void onException(MsgFMessage message, Exception e);
}
