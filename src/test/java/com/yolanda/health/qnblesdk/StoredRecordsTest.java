package com.yolanda.health.qnblesdk;

import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.stub.StandInScale;
import com.yolanda.health.qnblesdk.out.BleDeviceHelper;
import com.yolanda.health.qnblesdk.out.QNScaleData;
import com.yolanda.health.qnblesdk.out.QNScaleStoreData;
import com.yolanda.health.qnblesdk.out.QNUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class StoredRecordsTest extends ScaleTestSupport {

    static final long DAY = 24 * 60 * 60 * 1000L;

    @Test
    public void storedRecordsAreRecomputedForAUser() {
        StandInScale scale = scale(0x01, false);
        connect(scale);
        // Rounded down to whole seconds so the Date read back can equal the one sent.
        long now = System.currentTimeMillis() / 1000 * 1000;
        scale.sendStored(1, 2, new Date(now - 2 * DAY), 71.5, 510, 460);
        host.run(0);
        // Record 1 of 2 alone delivers nothing; the list arrives once the last index comes in.
        assertNull(stored);
        scale.sendStored(2, 2, new Date(now - DAY), 70.8, 505, 455);
        host.run(0);
        assertEquals(2, stored.size());
        assertEquals(71.5, stored.get(0).getWeight(), 0);
        assertEquals(new Date(now - DAY), stored.get(1).getMeasureTime());
        QNScaleStoreData record = stored.get(1);
        // A stored record has no user, so it yields no result until setUser is called.
        assertNull(record.generateScaleData());
        record.setUser(BleDeviceHelper.getInstance().buildUser("u1", 175, QNUser.MAN, BIRTHDAY));
        QNScaleData recomputed = record.generateScaleData();
        BleScaleData expected = expected(70.8, 505, 455);
        assertEquals(17, recomputed.getAllItem().size());
        assertEquals(expected.getBodyfat(), recomputed.getItemValue(3), 0);
        assertEquals(expected.getWater(), recomputed.getItemValue(6), 0);
        assertEquals(expected.getMuscleMass(), recomputed.getItemValue(13), 0);
    }

    @Test
    public void futureOldAndEmptyRecordsAreDropped() {
        StandInScale scale = scale(0x01, false);
        connect(scale);
        long now = System.currentTimeMillis();
        // A future time, a time more than a year back and a zero weight are each dropped; record 3
        // is never sent, and with nothing kept the batch ending at index 4 reaches no listener.
        scale.sendStored(1, 4, new Date(now + DAY), 71.5, 510, 460);
        scale.sendStored(2, 4, new Date(now - 366 * DAY), 71.5, 510, 460);
        scale.sendStored(4, 4, new Date(now - DAY), 0, 510, 460);
        host.run(0);
        assertNull(stored);
        // Resending index 4 with a time 364 days back is kept, so the list holds just that record.
        scale.sendStored(4, 4, new Date(now - 364 * DAY), 72.5, 510, 460);
        host.run(0);
        assertEquals(1, stored.size());
        assertEquals(72.5, stored.get(0).getWeight(), 0);
    }
}
