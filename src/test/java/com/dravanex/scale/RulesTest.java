/*
 * Runs under Robolectric so the Android classes work on the JVM, checking the advertisement
 * parser, the device table lookup, the body composition formulas, the command frames and two
 * conversion helpers against fixed values. The body composition cases hold the numbers traced in
 * BleScaleData.init, so changing a coefficient there means recomputing them here.
 */
package com.dravanex.scale;

import android.os.ParcelUuid;

import com.dravanex.qnble.scanner.ScanRecord;
import com.dravanex.scale.constant.BleConst;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.protocol.CommandBuilder;
import com.dravanex.scale.utils.ConvertUtils;
import com.yolanda.health.qnblesdk.data.FileData.ModelsBean;
import com.yolanda.health.qnblesdk.manager.DeviceInfoManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Date;
import java.util.UUID;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void scanRecordParsesUuidsManufacturerDataAndName() {
        UUID custom = UUID.fromString("0000abcd-1111-2222-3333-444455556666");
        // Each structure is a length byte counting the type byte and data, then the data with
        // multi-byte values low byte first, as the assertions show: two 16-bit service UUIDs, one
        // 128-bit UUID, manufacturer id 0x1234 with two data bytes, and a name. A zero length ends
        // the record.
        byte[] bytes = {
                5, 0x03, (byte) 0xE0, (byte) 0xFF, (byte) 0xF0, (byte) 0xFF,
                17, 0x07, 0x66, 0x66, 0x55, 0x55, 0x44, 0x44, 0x33, 0x33, 0x22, 0x22, 0x11, 0x11, (byte) 0xCD, (byte) 0xAB, 0, 0,
                5, (byte) 0xFF, 0x34, 0x12, 0x0A, 0x21,
                4, 0x09, 'S', '-', '1',
                0, 0, 0};
        ScanRecord record = ScanRecord.parseFromBytes(bytes);
        assertEquals(Arrays.asList(new ParcelUuid(BleConst.UUID_IBT_SERVICES), new ParcelUuid(BleConst.UUID_IBT_SERVICES_1),
                new ParcelUuid(custom)), record.getServiceUuids());
        assertEquals(0x1234, record.getManufacturerSpecificData().keyAt(0));
        assertArrayEquals(new byte[]{0x0A, 0x21}, record.getManufacturerSpecificData().valueAt(0));
        assertEquals("S-1", record.getDeviceName());
        // A structure whose length runs past the array, and one with a single byte after the
        // manufacturer type, both make parseFromBytes return null.
        assertNull(ScanRecord.parseFromBytes(new byte[]{5, 0x03, (byte) 0xE0, (byte) 0xFF}));
        assertNull(ScanRecord.parseFromBytes(new byte[]{2, (byte) 0xFF, 0x34}));
    }

    @Test
    public void deviceTableGivesModelsAndDefaults() {
        ModelsBean known = DeviceInfoManager.getModelsBean("0002");
        assertEquals("BodyScale B2", known.getModel());
        assertEquals(2, known.getMethod());
        assertEquals(504, known.getBodyIndexFlag());
        // An unknown model still gets the table's default name, method and index flag, yet
        // containsModel reports it absent.
        ModelsBean unknown = DeviceInfoManager.getModelsBean("BEEF");
        assertEquals("Body Scale", unknown.getModel());
        assertEquals(2, unknown.getMethod());
        assertEquals(1016, unknown.getBodyIndexFlag());
        // Lookup ignores case, so the lower-case id matches.
        assertTrue(DeviceInfoManager.containsModel("0a21"));
        assertFalse(DeviceInfoManager.containsModel("BEEF"));
    }

    private static BleUser user(int gender, int height, int age) {
        BleUser user = new BleUser();
        user.setGender(gender);
        user.setHeight(height);
        // Date takes years since 1900, the same base getYear returns, so this is 1 January of the
        // year that lies age years back.
        user.setBirthday(new Date(new Date().getYear() - age, 0, 1));
        return user;
    }

    private static BleScaleData measured(double weight, int r50, int r500) {
        BleScaleData data = new BleScaleData();
        data.setWeight(weight);
        data.setResistance50(r50);
        data.setResistance500(r500);
        return data;
    }

    @Test
    public void bodyCompositionForAManUsesTheHighFrequencyForWater() {
        BleScaleData data = measured(70, 500, 450);
        // Algorithm 4 with r500 450 takes water from 450; with 500 the water would be 59.1%, not
        // 63.5%.
        data.init(4, user(1, 175, 30));
        assertEquals(22.9, data.getBmi(), 0);
        assertEquals(57.3, data.getLbm(), 0);
        assertEquals(18.1, data.getBodyfat(), 0);
        assertEquals(15.4, data.getSubfat(), 0);
        assertEquals(63.5, data.getWater(), 0);
        assertEquals(31.4, data.getMuscleMass(), 0);
        assertEquals(44.8, data.getMuscle(), 0);
        assertEquals(4.0, data.getBone(), 0);
        assertEquals(12.7, data.getProtein(), 0);
        assertEquals(1608, data.getBmr());
        assertEquals(38, data.getBodyAge());
        assertEquals(8, data.getVisfat());
        assertEquals(5, data.getBodyShape());
        assertEquals(96.1, data.getScore(), 0);
        assertEquals(2.7, data.calcHeartIndex(175, 30, 1, 70, 70), 0);
    }

    @Test
    public void bodyCompositionForAWomanOnASingleFrequencyScale() {
        BleScaleData data = measured(60, 550, 400);
        // Algorithm 2 ignores the 400 reading: water comes from 550, giving 31.3 kg, 52.2% of 60
        // kg.
        data.init(2, user(0, 160, 40));
        assertEquals(23.4, data.getBmi(), 0);
        assertEquals(27.0, data.getBodyfat(), 0);
        assertEquals(52.2, data.getWater(), 0);
        assertEquals(20.9, data.getMuscleMass(), 0);
        assertEquals(1316, data.getBmr());
        assertEquals(25, data.getBodyAge());
        assertEquals(7, data.getVisfat());
        assertEquals(96.2, data.getScore(), 0);
    }

    @Test
    public void withoutImpedanceOnlyBmiIsComputed() {
        BleScaleData data = measured(70, 0, 0);
        data.init(4, user(1, 175, 30));
        assertEquals(22.9, data.getBmi(), 0);
        assertEquals(0, data.getBodyfat(), 0);
        assertEquals(0, data.getWater(), 0);
        assertEquals(0, data.getBmr());
        // bodyShape 0 lies outside the 1..9 that init produces with impedance, which shows the
        // early return.
        assertEquals(0, data.getBodyShape());
    }

    @Test
    public void commandFramesCarryLengthModelAndChecksum() {
        // Each frame ends with the low byte of the sum of the bytes before it: 0x1F+0x05+0x21+0x10
        // = 0x55, and 0x13+0x05+0xFF+0xFF = 0x216, kept as 0x16.
        assertArrayEquals(new byte[]{0x1F, 0x05, 0x21, 0x10, 0x55}, CommandBuilder.buildSimpleCommand(0x21, 0x10));
        // 0x01020304 seconds past the fixed base appear in the frame as 04 03 02 01, low byte
        // first.
        long time = (946656000L + 0x01020304) * 1000;
        assertArrayEquals(new byte[]{0x20, 0x08, 0x01, 0x04, 0x03, 0x02, 0x01, 0x33}, CommandBuilder.buildTimeCommand(1, time));
        assertArrayEquals(new byte[]{0x13, 0x05, (byte) 0xFF, (byte) 0xFF, 0x16}, CommandBuilder.buildCommand(0x13, 0xFF, 0xFF));
    }

    @Test
    public void conversionsReverseTheMacAndSplitBigEndian() {
        // The MAC's octets come back in reverse order, while int2Bytes pads 0x1234 to three bytes,
        // high byte first.
        assertArrayEquals(new int[]{0xCC, 0xBB, 0xAA}, ConvertUtils.convertMacToInts("AA:BB:CC"));
        assertArrayEquals(new byte[]{0x00, 0x12, 0x34}, ConvertUtils.int2Bytes(0x1234, 3));
    }
}
