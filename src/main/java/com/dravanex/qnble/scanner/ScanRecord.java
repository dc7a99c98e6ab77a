/*
 * Splits raw LE advertisement bytes into length-type-data AD structures and keeps three kinds:
 * service UUID lists (16, 32 or 128 bits, partial or complete), manufacturer data keyed by company
 * id, and the local name. Short UUIDs are widened onto the Bluetooth base UUID. Any structure that
 * overruns the buffer makes the whole parse return null. ScanRecord objects are built only by
 * parseFromBytes and are read through the getters.
 */
package com.dravanex.qnble.scanner;

import android.os.ParcelUuid;
import android.util.SparseArray;

import com.dravanex.qnble.utils.QNLogUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * An LE advertisement split into its AD structures: service UUIDs, manufacturer data and the local
 * name.
 */
public class ScanRecord {

    /**
     * AD type codes from the Bluetooth assigned numbers; any other type is skipped.
     */
    private static final int DATA_TYPE_SERVICE_UUIDS_16_BIT_PARTIAL = 0x02;
    private static final int DATA_TYPE_SERVICE_UUIDS_16_BIT_COMPLETE = 0x03;
    private static final int DATA_TYPE_SERVICE_UUIDS_32_BIT_PARTIAL = 0x04;
    private static final int DATA_TYPE_SERVICE_UUIDS_32_BIT_COMPLETE = 0x05;
    private static final int DATA_TYPE_SERVICE_UUIDS_128_BIT_PARTIAL = 0x06;
    private static final int DATA_TYPE_SERVICE_UUIDS_128_BIT_COMPLETE = 0x07;
    private static final int DATA_TYPE_LOCAL_NAME_SHORT = 0x08;
    private static final int DATA_TYPE_LOCAL_NAME_COMPLETE = 0x09;
    private static final int DATA_TYPE_MANUFACTURER_SPECIFIC_DATA = 0xFF;

    /** The raw advertisement, kept so a ScanResult can be parcelled. */
    final byte[] bytes;
    private final List<ParcelUuid> serviceUuids;
    /**
     * Never null, but empty when the advertisement carries no manufacturer data.
     */
    private final SparseArray<byte[]> manufacturerSpecificData;
    /**
     * When several name structures appear, the last one wins.
     */
    private final String deviceName;

    private ScanRecord(byte[] bytes, List<ParcelUuid> serviceUuids, SparseArray<byte[]> manufacturerSpecificData,
                       String deviceName) {
        this.bytes = bytes;
        this.serviceUuids = serviceUuids;
        this.manufacturerSpecificData = manufacturerSpecificData;
        this.deviceName = deviceName;
    }

    /**
     * Service UUIDs of the advertisement, or null when it lists none.
     */
    public List<ParcelUuid> getServiceUuids() {
        return serviceUuids;
    }

    /**
     * Manufacturer data keyed by company id; the values hold the bytes after the id.
     */
    public SparseArray<byte[]> getManufacturerSpecificData() {
        return manufacturerSpecificData;
    }

    /**
     * The advertised local name, or null.
     */
    public String getDeviceName() {
        return deviceName;
    }

    /**
     * Parses advertisement bytes; returns null when a structure runs past the end of the data.
     * A zero length byte ends the significant part, as the padding of a scan response does.
     */
    public static ScanRecord parseFromBytes(byte[] scanRecord) {
        if (scanRecord == null) {
            return null;
        }
        int currentPos = 0;
        List<ParcelUuid> serviceUuids = new ArrayList<>();
        SparseArray<byte[]> manufacturerData = new SparseArray<>();
        String localName = null;
        try {
            while (currentPos < scanRecord.length) {
                // The length counts the type byte plus the data. Example: 02 01 06 gives length 2,
                // type 0x01 and one data byte; that type is not handled, so it is skipped.
                int length = scanRecord[currentPos++] & 0xFF;
                if (length == 0) {
                    break;
                }
                int dataLength = length - 1;
                // A length byte that is the last byte of the buffer makes this read throw, and the
                // catch below returns null.
                int fieldType = scanRecord[currentPos++] & 0xFF;
                // The throw goes to the catch below, so an overrunning structure yields null
                // rather than a partial record.
                if (currentPos + dataLength > scanRecord.length) {
                    throw new IndexOutOfBoundsException("structure past the end");
                }
                switch (fieldType) {
                    case DATA_TYPE_SERVICE_UUIDS_16_BIT_PARTIAL:
                    case DATA_TYPE_SERVICE_UUIDS_16_BIT_COMPLETE:
                        parseServiceUuids(scanRecord, currentPos, dataLength, 2, serviceUuids);
                        break;
                    case DATA_TYPE_SERVICE_UUIDS_32_BIT_PARTIAL:
                    case DATA_TYPE_SERVICE_UUIDS_32_BIT_COMPLETE:
                        parseServiceUuids(scanRecord, currentPos, dataLength, 4, serviceUuids);
                        break;
                    case DATA_TYPE_SERVICE_UUIDS_128_BIT_PARTIAL:
                    case DATA_TYPE_SERVICE_UUIDS_128_BIT_COMPLETE:
                        parseServiceUuids(scanRecord, currentPos, dataLength, 16, serviceUuids);
                        break;
                    case DATA_TYPE_LOCAL_NAME_SHORT:
                    case DATA_TYPE_LOCAL_NAME_COMPLETE:
                        // new String uses the platform default charset.
                        localName = new String(extractBytes(scanRecord, currentPos, dataLength));
                        break;
                    case DATA_TYPE_MANUFACTURER_SPECIFIC_DATA:
                        // The first two bytes are the company id, little-endian.
                        int manufacturerId = ((scanRecord[currentPos + 1] & 0xFF) << 8) + (scanRecord[currentPos] & 0xFF);
                        manufacturerData.put(manufacturerId, extractBytes(scanRecord, currentPos + 2, dataLength - 2));
                        break;
                    default:
                        break;
                }
                currentPos += dataLength;
            }
        } catch (RuntimeException e) {
            QNLogUtils.error("ScanRecord", "unable to parse scan record: " + QNLogUtils.byte2hex(scanRecord));
            return null;
        }
        // An empty UUID list is stored as null, matching the getServiceUuids contract.
        return new ScanRecord(scanRecord, serviceUuids.isEmpty() ? null : serviceUuids, manufacturerData, localName);
    }

    private static void parseServiceUuids(byte[] scanRecord, int currentPos, int dataLength, int uuidLength,
                                          List<ParcelUuid> serviceUuids) {
        // Only whole UUIDs are taken. Example: 5 data bytes with 2-byte UUIDs give UUIDs at
        // offsets 0 and 2, and the last byte is ignored.
        for (int pos = currentPos; pos + uuidLength <= currentPos + dataLength; pos += uuidLength) {
            serviceUuids.add(new ParcelUuid(parseUuidFrom(extractBytes(scanRecord, pos, uuidLength))));
        }
    }

    /**
     * 16- and 32-bit UUIDs sit on the Bluetooth base UUID; all are little-endian on air.
     */
    private static UUID parseUuidFrom(byte[] uuidBytes) {
        ByteBuffer buf = ByteBuffer.wrap(uuidBytes).order(ByteOrder.LITTLE_ENDIAN);
        if (uuidBytes.length == 16) {
            // In the little-endian 128-bit form, the first eight bytes are the low half.
            long lsb = buf.getLong();
            long msb = buf.getLong();
            return new UUID(msb, lsb);
        }
        // Masked so that the value is read unsigned.
        long shortUuid = uuidBytes.length == 2 ? buf.getShort() & 0xFFFFL : buf.getInt() & 0xFFFFFFFFL;
        // The short value goes into the top 32 bits, and 0x1000 fills the base UUID's third group.
        // Example: bytes 34 12 give 00001234-0000-1000-8000-00805f9b34fb.
        return new UUID((shortUuid << 32) | 0x1000L, 0x800000805F9B34FBL);
    }

    private static byte[] extractBytes(byte[] scanRecord, int start, int length) {
        // A negative length throws NegativeArraySizeException, which the parser catches.
        byte[] bytes = new byte[length];
        System.arraycopy(scanRecord, start, bytes, 0, length);
        return bytes;
    }
}
