/*
 * Process-wide singleton that loads msgframe.properties from the classpath, builds a SubjectModel
 * for every configured subject and looks subjects up by name. All the clients start while the
 * class is initialized, and the subject map is filled only in the constructor and only read
 * afterwards.
 */
package com.ai.aif.msgframe.common.model.impl;

import com.ai.aif.msgframe.common.cfg.MsgFrameCfg;
import com.ai.aif.msgframe.common.exception.MsgFrameClientException;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * 客户端容器，加载msgframe.properties并启动各主题的RocketMQ客户端<br>
 */
public final class ContainerModel {

    /**
     * Created eagerly, so a loading failure appears as ExceptionInInitializerError the first time
     * the class is used.
     */
    private static final ContainerModel INSTANCE = new ContainerModel();

    private final MsgFrameCfg cfg;

    private final Map<String, SubjectModel> subjects = new HashMap<String, SubjectModel>();

    private ContainerModel() {
        Properties p = new Properties();
        // A missing resource yields a null stream, the reader then throws, and the catch turns
        // that into IllegalStateException.
        try (InputStream in = ContainerModel.class.getClassLoader().getResourceAsStream("msgframe.properties")) {
            p.load(new InputStreamReader(in, "UTF-8"));
            cfg = new MsgFrameCfg(p);
            for (Map.Entry<String, MsgFrameCfg> e : cfg.getDestinations().entrySet()) {
                // Each SubjectModel starts its producers and reply consumers, so failure to start
                // any client aborts the whole load.
                subjects.put(e.getKey(), new SubjectModel(e.getKey(), e.getValue()));
            }
        } catch (Exception e) {
            throw new IllegalStateException("加载classpath中的msgframe.properties失败", e);
        }
    }

    public static ContainerModel getInstance() {
        return INSTANCE;
    }

    public MsgFrameCfg getCfg() {
        return cfg;
    }

    /** 主题未配置时抛出MsgFrameClientException */
    public SubjectModel findDestination(String subject) throws MsgFrameClientException {
        SubjectModel subjectModel = subjects.get(subject);
        if (subjectModel == null) {
            throw new MsgFrameClientException("主题【" + subject + "】未配置");
        }
        return subjectModel;
    }
}
