package com.yolanda.health.qnblesdk.config;

import com.yolanda.health.qnblesdk.out.QNConfig;

/**
 * Process-wide holder of the scan settings; the app changes them through getConfig().
 */
public class ConfigManager {

    private final QNConfig config = new QNConfig();

    private ConfigManager() {
    }

    public static ConfigManager getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Every caller gets the same mutable object, with no copy.
     */
    public QNConfig getConfig() {
        return config;
    }

    /**
     * The holder class is initialized on the first getInstance call, and class initialization
     * makes the creation thread-safe.
     */
    private static class SingletonHolder {
        private static ConfigManager instance = new ConfigManager();
    }
}
