/*
 * Owns one BluetoothGatt client from connectGatt until close. connect posts a timeout on the main
 * looper and opens the link. The connected callback starts service discovery. Discovery checks the
 * profile's required services and queues the profile's initGatt requests. Only one request is in
 * flight at a time: execute starts it, and its GATT completion callback calls nextRequest. The
 * first time the queue drains while connected, the timeout is cancelled and onDeviceReady fires.
 * setGattCallbacks must be called before connect, because connect, the timeout task and the GATT
 * callbacks all dereference mCallbacks.
 */
package com.dravanex.qnble.blemanage.profile;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dravanex.qnble.utils.QNLogUtils;

import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;

/**
 * Drives one BluetoothGatt connection: connect, discover services, run requests one at a time
 * (each after the previous one's GATT callback), hand reads and notifications to the profile's
 * hooks, and disconnect.
 */
public abstract class BleManager<E extends BleManagerCallbacks> {

    private static final String TAG = "BleManager";

    /** A connection that is not ready after this many milliseconds is given up. */
    public static final long CONNECT_TIMEOUT = 10000;

    /**
     * Codes passed to onError. 1 is sent when the link goes down with a failure status before it
     * ever connected. 2 is sent when service discovery fails. 3 is sent when a required service is
     * missing, and a disconnect follows.
     */
    public static final int ERROR_CONNECTION_STATE_CHANGE = 0x01;
    public static final int ERROR_DISCOVERY_SERVICE = 0x02;
    public static final int ERROR_DEVICE_NOT_SUPPORTED = 0x03;

    /**
     * The standard Client Characteristic Configuration descriptor (0x2902). Writing it switches
     * notifications or indications on at the device.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    protected final Context mContext;
    protected E mCallbacks;

    /**
     * Bound to the main looper, so the timeout task runs on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * FIFO of pending requests. It is fed by enqueue and by initGatt, and emptied by nextRequest
     * or close.
     */
    private final Queue<Request> mQueue = new LinkedList<>();
    private BluetoothGatt mBluetoothGatt;
    /**
     * Set only by a successful STATE_CONNECTED callback and cleared by close.
     */
    private boolean mConnected;
    /**
     * Becomes true once per connection, on the first drain of the queue; only close resets it.
     */
    private boolean mReady;
    /**
     * True while a request waits for its GATT callback; enqueue then leaves the new request for
     * that callback to start.
     */
    private boolean mBusy;
    /**
     * Lets the disconnected callback tell a requested disconnect from a link loss.
     */
    private boolean mUserDisconnected;

    /**
     * Fires CONNECT_TIMEOUT ms after connect unless readiness or close cancels it first. It closes
     * the client itself, so onDeviceDisconnected is reported here rather than from a GATT
     * callback.
     */
    private final Runnable mConnectTimeoutTask = new Runnable() {
        @Override
        public void run() {
            QNLogUtils.logAndWrite(TAG, "connection timed out");
            mCallbacks.onConnectTimeout();
            close();
            mCallbacks.onDeviceDisconnected();
        }
    };

    public BleManager(Context context) {
        mContext = context;
    }

    /**
     * The callback object that handles this profile's GATT events.
     */
    protected abstract BleManagerGattCallback getGattCallback();

    public void setGattCallbacks(E callbacks) {
        mCallbacks = callbacks;
    }

    public void connect(BluetoothDevice device) {
        // Drops any earlier client, its queued requests and its pending timeout, so only one
        // connection is ever tracked.
        close();
        // Cleared so that a later unrequested drop of this connection counts as link loss.
        mUserDisconnected = false;
        mCallbacks.onDeviceConnecting();
        mHandler.postDelayed(mConnectTimeoutTask, CONNECT_TIMEOUT);
        // autoConnect false asks for a direct connection. The returned client is stored at once,
        // so disconnect and enqueue can see it before the link is up.
        mBluetoothGatt = device.connectGatt(mContext, false, getGattCallback());
    }

    /**
     * Asks the device to disconnect; onDeviceDisconnected follows once the link is down.
     */
    public void disconnect() {
        // Set before anything else so that the disconnected callback that follows does not report
        // link loss.
        mUserDisconnected = true;
        if (mBluetoothGatt == null) {
            return;
        }
        mCallbacks.onDeviceDisconnecting();
        // When connected, the GATT disconnected callback does the closing and the reporting. While
        // still connecting, close removes the client, so the disconnect is reported here.
        if (mConnected) {
            mBluetoothGatt.disconnect();
        } else {
            close();
            mCallbacks.onDeviceDisconnected();
        }
    }

    /**
     * Closes the GATT client without further callbacks.
     */
    public void close() {
        // Resets everything without notifying anyone; callers that need onDeviceDisconnected send
        // it themselves.
        mHandler.removeCallbacks(mConnectTimeoutTask);
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        mConnected = false;
        mReady = false;
        mBusy = false;
        mQueue.clear();
    }

    /**
     * The characteristic of the given service, or null when either is absent.
     */
    protected BluetoothGattCharacteristic getCharacteristic(BluetoothGatt gatt, UUID serviceUuid, UUID characteristicUuid) {
        BluetoothGattService service = gatt.getService(serviceUuid);
        return service == null ? null : service.getCharacteristic(characteristicUuid);
    }

    /**
     * Queues a write of the characteristic's current value.
     */
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        // The value is read when the request is queued; execute sets it back on the
        // characteristic, since another queued write to the same characteristic may have changed
        // it in between.
        return enqueue(Request.newWriteRequest(characteristic, characteristic.getValue()));
    }

    /**
     * Queues a read; false when the characteristic cannot be read or nothing is connected.
     */
    protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == 0) {
            return false;
        }
        return enqueue(Request.newReadRequest(characteristic));
    }

    private boolean enqueue(Request request) {
        // Nothing is queued without a client, so requests made after close return false.
        if (mBluetoothGatt == null) {
            return false;
        }
        mQueue.add(request);
        if (!mBusy) {
            nextRequest();
        }
        return true;
    }

    /**
     * Example: initGatt returns an enable-notifications request and a write. The descriptor-write
     * callback starts the write, and the write callback finds the queue empty, so onDeviceReady
     * fires. An empty initGatt queue makes the device ready at once.
     */
    private void nextRequest() {
        Request request = mQueue.poll();
        if (request == null) {
            mBusy = false;
            if (mConnected && !mReady) {
                mReady = true;
                mHandler.removeCallbacks(mConnectTimeoutTask);
                mCallbacks.onDeviceReady();
            }
            return;
        }
        mBusy = true;
        // A request that cannot start gets no callback, so it is skipped here to keep the queue
        // moving; the recursion goes at most as deep as the queue.
        if (!execute(request)) {
            QNLogUtils.log(TAG, "request " + request.type + " failed on " + request.characteristic.getUuid());
            nextRequest();
        }
    }

    @SuppressWarnings("deprecation")
    private boolean execute(Request request) {
        BluetoothGatt gatt = mBluetoothGatt;
        BluetoothGattCharacteristic characteristic = request.characteristic;
        // A request queued for a characteristic that was not found fails here and is skipped.
        if (gatt == null || characteristic == null) {
            return false;
        }
        switch (request.type) {
            case Request.ENABLE_NOTIFICATIONS:
            case Request.ENABLE_INDICATIONS:
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
                // setCharacteristicNotification only enables delivery on this side; the descriptor
                // write asks the device to send. Without the descriptor, the request fails.
                if (!gatt.setCharacteristicNotification(characteristic, true) || descriptor == null) {
                    return false;
                }
                descriptor.setValue(request.type == Request.ENABLE_NOTIFICATIONS
                        ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                        : BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                return gatt.writeDescriptor(descriptor);
            case Request.READ:
                return gatt.readCharacteristic(characteristic);
            // Covers WRITE, the only type that carries a value.
            default:
                characteristic.setValue(request.value);
                return gatt.writeCharacteristic(characteristic);
        }
    }

    /**
     * One GATT operation waiting in the queue.
     */
    public static final class Request {
        private static final int ENABLE_NOTIFICATIONS = 0;
        private static final int ENABLE_INDICATIONS = 1;
        private static final int READ = 2;
        private static final int WRITE = 3;

        private final int type;
        private final BluetoothGattCharacteristic characteristic;
        /**
         * Null for every type except WRITE.
         */
        private final byte[] value;

        private Request(int type, BluetoothGattCharacteristic characteristic, byte[] value) {
            this.type = type;
            this.characteristic = characteristic;
            this.value = value;
        }

        public static Request newEnableNotificationsRequest(BluetoothGattCharacteristic characteristic) {
            return new Request(ENABLE_NOTIFICATIONS, characteristic, null);
        }

        public static Request newEnableIndicationsRequest(BluetoothGattCharacteristic characteristic) {
            return new Request(ENABLE_INDICATIONS, characteristic, null);
        }

        public static Request newReadRequest(BluetoothGattCharacteristic characteristic) {
            return new Request(READ, characteristic, null);
        }

        public static Request newWriteRequest(BluetoothGattCharacteristic characteristic, byte[] value) {
            return new Request(WRITE, characteristic, value);
        }
    }

    /**
     * GATT events of one profile: the profile says which services it needs and which requests
     * set it up, and gets reads, notifications and indications.
     */
    protected abstract class BleManagerGattCallback extends BluetoothGattCallback {

        /**
         * False makes discovery report ERROR_DEVICE_NOT_SUPPORTED and disconnect.
         */
        protected abstract boolean isRequiredServiceSupported(BluetoothGatt gatt);

        /**
         * The requests that run right after discovery; the connection becomes ready when the last
         * of them completes.
         */
        protected abstract Queue<Request> initGatt(BluetoothGatt gatt);

        /**
         * Runs after close and before the manager-level link-loss and disconnected callbacks.
         */
        protected abstract void onDeviceDisconnected();

        protected abstract void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

        protected abstract void onCharacteristicNotified(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

        protected abstract void onCharacteristicIndicated(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            QNLogUtils.log(TAG, "onConnectionStateChange status:" + status + " newState:" + newState);
            // A connected state with a failure status matches neither branch and is ignored, as
            // are the connecting and disconnecting states.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                mBluetoothGatt = gatt;
                mConnected = true;
                mCallbacks.onDeviceConnected();
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Computed before close, because close clears mConnected.
                boolean linkLoss = mConnected && !mUserDisconnected;
                // An error is reported only when the link never came up, that is, for a failed
                // connection attempt.
                if (status != BluetoothGatt.GATT_SUCCESS && !mConnected) {
                    mCallbacks.onError("connection state change error", ERROR_CONNECTION_STATE_CHANGE);
                }
                close();
                onDeviceDisconnected();
                if (linkLoss) {
                    mCallbacks.onLinklossOccur();
                }
                mCallbacks.onDeviceDisconnected();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // The link stays up but is never ready, so the pending timeout eventually ends it.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                mCallbacks.onError("service discovery error", ERROR_DISCOVERY_SERVICE);
                return;
            }
            if (!isRequiredServiceSupported(gatt)) {
                mCallbacks.onError("device not supported", ERROR_DEVICE_NOT_SUPPORTED);
                disconnect();
                return;
            }
            mCallbacks.onServicesDiscovered();
            // The queue is empty here: close cleared it and enqueue refuses requests before
            // mBluetoothGatt is set. initGatt's requests therefore run first.
            mQueue.addAll(initGatt(gatt));
            nextRequest();
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Each completion advances the queue whatever its status; failed writes are not
            // retried.
            nextRequest();
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Failed reads do not reach the profile hook but still advance the queue.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                onCharacteristicRead(gatt, characteristic);
            }
            nextRequest();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            nextRequest();
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // The routing follows the characteristic's properties, not which mode was enabled, so
            // a characteristic that supports both goes to the notified hook.
            if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                onCharacteristicNotified(gatt, characteristic);
            } else {
                onCharacteristicIndicated(gatt, characteristic);
            }
        }
    }
}
