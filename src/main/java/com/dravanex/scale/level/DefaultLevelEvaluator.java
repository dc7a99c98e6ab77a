/*
 * Gives level 1 when body fat or BMI is below 10, and level 2 for anything from 10 up.
 */
package com.dravanex.scale.level;

import com.dravanex.scale.model.BleScaleData;

public class DefaultLevelEvaluator extends LevelEvaluator {

    @Override
    public int getBodyFatLevel(BleScaleData data) {
        return data.getBodyfat() < 10 ? 1 : 2;
    }

    @Override
    public int getBmiLevel(BleScaleData data) {
        return data.getBmi() < 10 ? 1 : 2;

    }

}
