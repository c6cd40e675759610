/*
 * Process-wide singleton holding a concurrent message map; clearAll empties it, so later readers
 * see no earlier entries.
 */
package com.bramelio.plugin.manager.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 消息缓存，一次支付结束后清空
 */
public class MessageCache {

    private static final MessageCache instance = new MessageCache();

    private final Map<String, Object> messages = new ConcurrentHashMap<String, Object>();

    public static MessageCache getInstance() {
        return instance;
    }

    public void clearAll() {
        messages.clear();
    }
}
