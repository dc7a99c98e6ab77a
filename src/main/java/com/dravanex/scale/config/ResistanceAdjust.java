/*
 * Hook that may modify or replace a scale record's resistance data.
 */
package com.dravanex.scale.config;

import com.dravanex.scale.model.BleScaleData;

public interface ResistanceAdjust {

    BleScaleData adjustResistance(BleScaleData scaleData);
}
