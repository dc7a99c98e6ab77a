/*
 * Process-wide holder, created on first getInstance through its nested holder class, for a single
 * BleScaleConfig. The config stays null until setScaleConfig is called, and each later call
 * replaces it.
 */
package com.dravanex.scale.config;

import com.dravanex.scale.model.BleScaleConfig;

public class ScaleConfigManager {

    private ScaleConfigManager(){};

    private BleScaleConfig mConfig;

    public static ScaleConfigManager getInstance(){

        return SingletonHolder.instance;
    }

    /**
     * 设置单位
     */
    public void setScaleConfig(BleScaleConfig config){

        mConfig = config;
    }

    public BleScaleConfig getScaleConfig(){

        return mConfig;
    }

    private static class SingletonHolder{

        private static ScaleConfigManager instance = new ScaleConfigManager();

    }
}
