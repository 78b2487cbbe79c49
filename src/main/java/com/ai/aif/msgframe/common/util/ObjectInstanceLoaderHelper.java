/*
 * Caches one instance per class name, created with the no-argument constructor, and shares it
 * among all callers.
 */
package com.ai.aif.msgframe.common.util;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * 按类名加载对象，每个类名只以无参构造方法创建一个实例并缓存<br>
 */
public final class ObjectInstanceLoaderHelper {

    private static final ConcurrentMap<String, Object> CACHE = new ConcurrentHashMap<String, Object>();

    private ObjectInstanceLoaderHelper() {
    }

    public static Object getCacheObjectByClassName(String className) throws Exception {
        Object instance = CACHE.get(className);
        if (instance == null) {
            // If two threads race here, both may construct an instance, but putIfAbsent keeps the
            // first, so both return the same one.
            CACHE.putIfAbsent(className, Class.forName(className).newInstance());
            instance = CACHE.get(className);
        }
        return instance;
    }
}
