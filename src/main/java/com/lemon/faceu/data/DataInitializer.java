package com.lemon.faceu.data;

import com.lemon.faceu.config.HttpSceneGlobalConfig;

/**
 * The account's first data from the server once it is set: the global config, its check config,
 * app config and upgrade scenes (which also decide whether the chat extensions stay).
 */
public class DataInitializer {
    HttpSceneGlobalConfig globalConfig;

    public void init() {
        globalConfig = new HttpSceneGlobalConfig();
        // bit 1 checkconfig, bit 2 appcfg, 0x100 upgrade
        globalConfig.requestConfigs(1 | 2 | 0x100);
    }
}
