/*
 * Serializable message holding a generated id, string headers, an optional filter tag and a
 * serializable body; RocketMQProducer.toMessage serializes the whole object as the RocketMQ body
 * and uses the id as the message key, which is how replies are matched.
 */
package com.ai.aif.msgframe.common.message;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * 消息对象<br>
 */
public class MsgFMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 消息标识，创建时生成 */
    private final String msgId = UUID.randomUUID().toString();

    /**
     * A repeated header name overwrites the earlier value; reading a name that was never set
     * returns null.
     */
    private final Map<String, String> header = new HashMap<String, String>();

    /**
     * Becomes the RocketMQ tag in toMessage; null leaves the message untagged.
     */
    private String filterTag;

    private Serializable body;

    public String getMsgId() {
        return msgId;
    }

    public void setHeaderAttribute(String name, String value) {
        header.put(name, value);
    }

    public String getHeaderAttribute(String name) {
        return header.get(name);
    }

    public String getFilterTag() {
        return filterTag;
    }

    public void setFilterTag(String filterTag) {
        this.filterTag = filterTag;
    }

    public Serializable getBody() {
        return body;
    }

    public void setBody(Serializable body) {
        this.body = body;
    }

    @Override
    public String toString() {
        return "MsgFMessage[msgId=" + msgId + ", header=" + header + ", filterTag=" + filterTag + ", body=" + body + "]";
    }
}
