package com.dravanex.scale.constant;

import java.util.UUID;

/**
 * GATT services and characteristics of the scales, as 16-bit UUIDs on the Bluetooth base UUID.
 */
public class BleConst {

    /** Main scale service and its characteristics. */
    public static final UUID UUID_IBT_SERVICES = fromShort(0xFFE0);
    public static final UUID UUID_IBT_READ = fromShort(0xFFE1);
    public static final UUID UUID_IBT_BLE_READER = fromShort(0xFFE2);
    public static final UUID UUID_IBT_WRITE = fromShort(0xFFE3);
    public static final UUID UUID_IBT_BLE_WRITER = fromShort(0xFFE4);
    public static final UUID UUID_IBT_BLE_INTERNAL_MODEL = fromShort(0xFFE5);

    /** Holtek scale service: one notify and one write characteristic. */
    public static final UUID UUID_IBT_SERVICES_1 = fromShort(0xFFF0);
    public static final UUID UUID_IBT_READ_1 = fromShort(0xFFF1);
    public static final UUID UUID_IBT_WRITE_1 = fromShort(0xFFF2);

    /** Generic access service with the device name. */
    public static final UUID UUID_IBT_NAME_SERVICES = fromShort(0x1800);
    public static final UUID UUID_IBT_NAME_READ = fromShort(0x2A00);

    /** Battery service and battery level. */
    public static final UUID UUID_BATERRY_INFO_SERVICE = fromShort(0x180F);
    public static final UUID UUID_BATERRY_INFO_READER = fromShort(0x2A19);

    private static UUID fromShort(int uuid16) {
        // Puts the 16-bit value into bits 32-47 of the base UUID, so 0xFFE0 gives
        // 0000ffe0-0000-1000-8000-00805f9b34fb. A value above 0xFFFF would spill into the top 16
        // bits.
        return new UUID(((long) uuid16 << 32) | 0x1000L, 0x800000805F9B34FBL);
    }
}
