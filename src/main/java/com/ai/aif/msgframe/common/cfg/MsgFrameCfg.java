/*
 * Reads client settings from one shared Properties object through a key prefix: each getter looks
 * up prefix plus its own key, and the section methods return new views over the same Properties
 * with a longer prefix. Values are trimmed, and numeric and boolean settings are parsed on every
 * call, with a default used when the key is absent.
 */
package com.ai.aif.msgframe.common.cfg;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * 客户端配置(msgframe.properties)，其中每一节如producer.、subject.主题名.也是一个MsgFrameCfg<br>
 */
public class MsgFrameCfg {

    private final Properties p;

    private final String prefix;

    public MsgFrameCfg(Properties p) {
        this(p, "");
    }

    private MsgFrameCfg(Properties p, String prefix) {
        this.p = p;
        this.prefix = prefix;
    }

    /**
     * The default is trimmed too; a null default stays null, which getters use to mean not
     * configured.
     */
    private String get(String key, String defaultValue) {
        String value = p.getProperty(prefix + key, defaultValue);
        return value == null ? null : value.trim();
    }

    /**
     * @return 生产端配置，未配置任何producer.*时为null
     */
    public MsgFrameCfg getProducerCfg() {
        // Returns a view only if some key starts with producer.; for example,
        // producer.resendTimes=2 makes getResendTimes return 2 instead of the default 1.
        for (String name : p.stringPropertyNames()) {
            if (name.startsWith("producer.")) {
                return new MsgFrameCfg(p, "producer.");
            }
        }
        return null;
    }

    public int getResendTimes() {
        // Integer.parseInt throws NumberFormatException for a value that is not a number.
        return Integer.parseInt(get("resendTimes", "1"));
    }

    public int getResenddelay() {
        return Integer.parseInt(get("resenddelay", "1000"));
    }

    public int getReplyTimeOut() {
        return Integer.parseInt(get("replyTimeOut", "3000"));
    }

    /**
     * @return 持久化配置，未配置生产端异常处理类时为null
     */
    public MsgFrameCfg getPersistence() {
        // Tests the full key, and getExceptionPersistence then adds its prefix, so
        // getPersistence().getExceptionPersistence().getProducerExceptionClass() reads
        // persistence.exceptionPersistence.producerExceptionClass.
        return p.getProperty("persistence.exceptionPersistence.producerExceptionClass") == null ? null
                : new MsgFrameCfg(p, "persistence.");
    }

    public MsgFrameCfg getExceptionPersistence() {
        return new MsgFrameCfg(p, prefix + "exceptionPersistence.");
    }

    public String getProducerExceptionClass() {
        return get("producerExceptionClass", null);
    }

    /**
     * @return 主题名到主题的目标配置
     */
    public Map<String, MsgFrameCfg> getDestinations() {
        Map<String, MsgFrameCfg> destinations = new LinkedHashMap<String, MsgFrameCfg>();
        for (String name : p.stringPropertyNames()) {
            // A subject exists only if it has a queue key; subject.a.b.queue yields subject a.b
            // with the prefix subject.a.b. followed by the dot.
            if (name.startsWith("subject.") && name.endsWith(".queue")) {
                String subject = name.substring("subject.".length(), name.length() - ".queue".length());
                destinations.put(subject, new MsgFrameCfg(p, "subject." + subject + "."));
            }
        }
        return destinations;
    }

    /** 主题所属中心 */
    public String getBelong() {
        return get("belong", "");
    }

    /** 真实队列，即RocketMQ的topic */
    public String getQueue() {
        return get("queue", "");
    }

    public boolean isQueueType() {
        // parseBoolean gives true only for true in any letter case, and every other value means
        // false.
        return Boolean.parseBoolean(get("queueType", "true"));
    }

    /** NameServer地址，每个地址一个生产者 */
    public String[] getUrls() {
        // Splits on commas with any blanks around them, so a:9876 , b:9876 gives two entries; an
        // unset value gives one empty string, not an empty array.
        return get("urls", "").split("\\s*,\\s*");
    }

    /** 请求-响应的回复topic，未配置时为null */
    public String getReply() {
        return get("reply", null);
    }
}
