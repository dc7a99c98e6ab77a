package com.dravanex.scale.stub;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dravanex.scale.constant.BleConst;
import com.dravanex.scale.protocol.CommandBuilder;

import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for a Bluetooth LE body scale, a device that is not rebuilt here. It advertises through
 * Robolectric's ShadowBluetoothAdapter LE-scan callbacks, offers its GATT services through
 * ShadowBluetoothGatt when the SDK connects, sends the protocol frames it is asked to send built
 * from the values it is given, and keeps every frame the SDK writes to it.
 */
public class StandInScale {

    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int COMPANY_ID = 0xFFFF;

    public final String address;
    public final String name;
    /** Internal model as advertised, four hex digits such as "0001". */
    public final String internalModel;
    /** True for the FFF0 characteristic set, false for the FFE0 set. */
    public final boolean holtek;
    /** Byte 3 of the manufacturer data; 1 is the scale's "screen off". */
    public int screenByte;
    /** Model byte of every frame. */
    public int modelByte = 0x01;
    public int battery = 80;
    /** Byte 10 of the 0x12 frame: bit 0 two-decimal weights, bits 1 and 2 the optional units. */
    public int unitFlags = 0x01;
    /** Whether the scale takes a connection. */
    public boolean acceptConnection = true;
    /** Every frame the SDK wrote, in order. */
    public final List<byte[]> writes = new ArrayList<>();

    private final BluetoothDevice device;
    private BluetoothGatt gatt;
    private BluetoothGattCallback sdkCallback;
    private BluetoothGattCharacteristic notifyChar;
    private BluetoothGattCharacteristic batteryChar;

    public StandInScale(Context context, String address, String name, String internalModel, boolean holtek) {
        this.address = address;
        this.name = name;
        this.internalModel = internalModel;
        this.holtek = holtek;
        device = adapter(context).getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
    }

    private static BluetoothAdapter adapter(Context context) {
        return ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /**
     * The advertisement: flags, the scale service UUID, the complete local name, and manufacturer
     * data holding the internal model and the screen byte.
     */
    public byte[] advertisement() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2);
        out.write(0x01);
        out.write(0x06);
        int service = holtek ? 0xFFF0 : 0xFFE0;
        out.write(3);
        out.write(0x03);
        out.write(service & 0xFF);
        out.write(service >> 8);
        byte[] nameBytes = name.getBytes();
        out.write(nameBytes.length + 1);
        out.write(0x09);
        out.write(nameBytes, 0, nameBytes.length);
        int model = Integer.parseInt(internalModel, 16);
        out.write(7);
        out.write(0xFF);
        out.write(COMPANY_ID & 0xFF);
        out.write(COMPANY_ID >> 8);
        out.write(model >> 8);
        out.write(model & 0xFF);
        out.write(0);
        out.write(screenByte);
        return out.toByteArray();
    }

    /**
     * Hands the advertisement to every LE scan running on the adapter.
     */
    public void advertise(Context context, int rssi) {
        ShadowBluetoothAdapter shadowAdapter = shadowOf(adapter(context));
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowAdapter.getLeScanCallbacks())) {
            callback.onLeScan(device, rssi, advertisement());
        }
    }

    private void onNewGattConnection(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadowGatt = shadowOf(newGatt);
        sdkCallback = shadowGatt.getGattCallback();
        shadowGatt.setGattCallback(new ScaleSide());
        if (holtek) {
            BluetoothGattService main = new BluetoothGattService(BleConst.UUID_IBT_SERVICES_1, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            notifyChar = addCharacteristic(shadowGatt, main, BleConst.UUID_IBT_READ_1, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
            addCharacteristic(shadowGatt, main, BleConst.UUID_IBT_WRITE_1, BluetoothGattCharacteristic.PROPERTY_WRITE);
            shadowGatt.addDiscoverableService(main);
        } else {
            BluetoothGattService main = new BluetoothGattService(BleConst.UUID_IBT_SERVICES, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            notifyChar = addCharacteristic(shadowGatt, main, BleConst.UUID_IBT_READ, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
            addCharacteristic(shadowGatt, main, BleConst.UUID_IBT_BLE_READER, BluetoothGattCharacteristic.PROPERTY_INDICATE);
            addCharacteristic(shadowGatt, main, BleConst.UUID_IBT_WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE);
            addCharacteristic(shadowGatt, main, BleConst.UUID_IBT_BLE_WRITER, BluetoothGattCharacteristic.PROPERTY_WRITE);
            addCharacteristic(shadowGatt, main, BleConst.UUID_IBT_BLE_INTERNAL_MODEL, BluetoothGattCharacteristic.PROPERTY_WRITE);
            shadowGatt.addDiscoverableService(main);
            BluetoothGattService nameService = new BluetoothGattService(BleConst.UUID_IBT_NAME_SERVICES, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            addCharacteristic(shadowGatt, nameService, BleConst.UUID_IBT_NAME_READ, BluetoothGattCharacteristic.PROPERTY_READ)
                    .setValue(name.getBytes());
            shadowGatt.addDiscoverableService(nameService);
        }
        BluetoothGattService batteryService = new BluetoothGattService(BleConst.UUID_BATERRY_INFO_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        batteryChar = addCharacteristic(shadowGatt, batteryService, BleConst.UUID_BATERRY_INFO_READER, BluetoothGattCharacteristic.PROPERTY_READ);
        shadowGatt.addDiscoverableService(batteryService);
        if (acceptConnection) {
            // The link comes up after connectGatt has returned, as on a phone.
            new Handler(Looper.getMainLooper()).post(() -> shadowGatt.notifyConnection(address));
        }
    }

    private static BluetoothGattCharacteristic addCharacteristic(ShadowBluetoothGatt shadowGatt, BluetoothGattService service,
                                                                UUID uuid, int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties, 0);
        if ((properties & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
            shadowGatt.allowCharacteristicNotification(characteristic);
        }
        service.addCharacteristic(characteristic);
        return characteristic;
    }

    /** The link drops without the SDK asking. */
    public void dropLink() {
        shadowOf(gatt).notifyDisconnection(address);
    }

    /** 0x12: model byte, battery, unit flags and the scale type byte. */
    public void sendHello() {
        batteryChar.setValue(new byte[]{(byte) battery});
        send(CommandBuilder.buildCommand(0x12, modelByte, 0, 0, 0, 0, 0, 0, battery, unitFlags, 0, 0, 0, 0));
    }

    /** 0x10 with byte 5 = 0: a weight that is still settling. */
    public void sendRealTimeWeight(double weight) {
        int raw = rawWeight(weight);
        send(CommandBuilder.buildCommand(0x10, modelByte, raw >> 8, raw, 0, 0, 0, 0, 0));
    }

    /** 0x10 with byte 5 = 1: the final weight and the two resistances. */
    public void sendFinal(double weight, int resistance50, int resistance500) {
        int raw = rawWeight(weight);
        send(CommandBuilder.buildCommand(0x10, modelByte, raw >> 8, raw, 1,
                resistance50 >> 8, resistance50, resistance500 >> 8, resistance500));
    }

    /** 0x10 with byte 5 = 2: the final weight, the resistances and the heart rate. */
    public void sendHeartRate(double weight, int resistance50, int resistance500, int heartRate) {
        int raw = rawWeight(weight);
        send(CommandBuilder.buildCommand(0x10, modelByte, raw >> 8, raw, 2,
                resistance50 >> 8, resistance50, resistance500 >> 8, resistance500, heartRate));
    }

    /** 0x14: the holtek scale asks for the time. */
    public void sendTimeRequest() {
        send(CommandBuilder.buildCommand(0x14, modelByte));
    }

    /** 0x21: the handshake. */
    public void sendHandshake() {
        send(CommandBuilder.buildCommand(0x21, modelByte));
    }

    /** 0x23: one stored record, index of total. */
    public void sendStored(int index, int total, Date measureTime, double weight, int resistance50, int resistance500) {
        int[] time = CommandBuilder.encodeTimestamp(measureTime.getTime());
        int raw = rawWeight(weight);
        send(CommandBuilder.buildCommand(0x23, modelByte, index, total, time[0], time[1], time[2], time[3],
                raw >> 8, raw, resistance50 >> 8, resistance50, resistance500 >> 8, resistance500));
    }

    /** The last frame the SDK wrote with this command byte, or null. */
    public byte[] lastWrite(int command) {
        for (int i = writes.size() - 1; i >= 0; i--) {
            if (writes.get(i)[0] == (byte) command) {
                return writes.get(i);
            }
        }
        return null;
    }

    private int rawWeight(double weight) {
        return (int) Math.round(weight * ((unitFlags & 0x01) == 1 ? 100 : 10));
    }

    @SuppressWarnings("deprecation")
    private void send(byte[] frame) {
        notifyChar.setValue(frame);
        sdkCallback.onCharacteristicChanged(gatt, notifyChar, frame);
    }

    /**
     * Sits between the GATT client and the SDK: keeps what is written.
     */
    private class ScaleSide extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            sdkCallback.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            sdkCallback.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            sdkCallback.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            sdkCallback.onCharacteristicRead(g, characteristic, value, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            writes.add(characteristic.getValue().clone());
            sdkCallback.onCharacteristicWrite(g, characteristic, status);
        }
    }
}
