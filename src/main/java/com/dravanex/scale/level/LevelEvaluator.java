package com.dravanex.scale.level;

import com.dravanex.scale.model.BleScaleData;

/**
 * <p>体脂、BMI等级计算器</p>
 */
public abstract class LevelEvaluator {

    /**
     * 获取BMI等级
     */
    public abstract int getBmiLevel(BleScaleData data);

    /**
     * 获取体脂等级
     */
    public abstract int getBodyFatLevel(BleScaleData data);
    
}
