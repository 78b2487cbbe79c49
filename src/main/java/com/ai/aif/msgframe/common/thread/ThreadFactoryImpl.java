/*
 * Names threads as the prefix plus a counter starting at 1, so prefix mf- gives mf-1, mf-2; the
 * AtomicInteger keeps numbers unique across concurrent calls.
 */
package com.ai.aif.msgframe.common.thread;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 线程工厂，线程名为前缀加序号<br>
 */
public class ThreadFactoryImpl implements ThreadFactory {

    private final AtomicInteger index = new AtomicInteger(0);

    private final String prefix;

    public ThreadFactoryImpl(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public Thread newThread(Runnable r) {
        return new Thread(r, prefix + index.incrementAndGet());
    }
}
