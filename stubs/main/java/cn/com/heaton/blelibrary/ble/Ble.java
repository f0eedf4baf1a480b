/*
 * Stand-in for the BLE library cn.com.heaton.blelibrary (not served by any registry): a small
 * working replacement over Android's BLE API (BluetoothLeScanner, BluetoothGatt) with only the
 * members this project calls. One link per address; GATT operations on a link run one at a time.
 */
package cn.com.heaton.blelibrary.ble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import cn.com.heaton.blelibrary.ble.callback.BleConnectCallback;
import cn.com.heaton.blelibrary.ble.callback.BleNotiftCallback;
import cn.com.heaton.blelibrary.ble.callback.BleScanCallback;
import cn.com.heaton.blelibrary.ble.callback.BleWriteCallback;
import cn.com.heaton.blelibrary.ble.model.BleDevice;
import cn.com.heaton.blelibrary.ble.queue.RequestTask;
import cn.com.heaton.blelibrary.ble.queue.WriteQueue;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class Ble<T extends BleDevice> {
    private static final Ble<BleDevice> INSTANCE = new Ble<>();
    private static final Options OPTIONS = new Options();
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final long DELAY_STOP_SCAN = 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Link> links = new ConcurrentHashMap<>();
    private final Map<String, String> names = new ConcurrentHashMap<>();
    private final Set<String> scanned = new HashSet<>();
    private final Runnable stopScanTask = this::stopScan;
    private ScanCallback systemScan;
    private BleScanCallback<T> scanCallback;

    @SuppressWarnings("unchecked")
    public static <T extends BleDevice> Ble<T> getInstance() {
        return (Ble<T>) INSTANCE;
    }

    public static Options options() {
        return OPTIONS;
    }

    public static class Options {
        boolean logBleEnable, throwBleException, autoConnect, filterScan;
        String logTAG = "Ble";
        int connectFailedRetryCount;
        long connectTimeout = 10_000, scanPeriod = 10_000;
        UUID uuidService, uuidWriteCha, uuidNotify;
        Context context;

        public Options setLogBleEnable(boolean v) { logBleEnable = v; return this; }
        /** Whether a failed connection is reported by onConnectException (else by onConnectionChanged). */
        public Options setThrowBleException(boolean v) { throwBleException = v; return this; }
        public Options setLogTAG(String v) { logTAG = v; return this; }
        public Options setAutoConnect(boolean v) { autoConnect = v; return this; }
        /** Whether a scan reports each device once only. */
        public Options setFilterScan(boolean v) { filterScan = v; return this; }
        public Options setConnectFailedRetryCount(int v) { connectFailedRetryCount = v; return this; }
        public Options setConnectTimeout(long v) { connectTimeout = v; return this; }
        public Options setScanPeriod(long v) { scanPeriod = v; return this; }
        public Options setUuidService(UUID v) { uuidService = v; return this; }
        public Options setUuidWriteCha(UUID v) { uuidWriteCha = v; return this; }
        public Options setUuidNotify(UUID v) { uuidNotify = v; return this; }

        public <T extends BleDevice> Ble<T> create(Application application) {
            context = application;
            return getInstance();
        }
    }

    private static void log(String msg) {
        if (OPTIONS.logBleEnable) Log.d(OPTIONS.logTAG, msg);
    }

    private BluetoothAdapter adapter() {
        BluetoothManager manager = OPTIONS.context == null ? null
                : (BluetoothManager) OPTIONS.context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager != null ? manager.getAdapter() : BluetoothAdapter.getDefaultAdapter();
    }

    public boolean isBleEnable() {
        BluetoothAdapter adapter = adapter();
        return adapter != null && adapter.isEnabled();
    }

    public boolean isConnected(String address) {
        Link link = links.get(address);
        return link != null && link.device.isConnected();
    }

    public T getBleDevice(String address) {
        Link link = links.get(address);
        return link == null ? null : link.device;
    }

    // ---- scan ----

    public boolean isScanning() {
        return systemScan != null;
    }

    public void startScan(BleScanCallback<T> callback) {
        startScan(callback, OPTIONS.scanPeriod);
    }

    public void startScan(final BleScanCallback<T> callback, long scanPeriod) {
        BluetoothLeScanner scanner = isBleEnable() ? adapter().getBluetoothLeScanner() : null;
        if (scanner == null) {
            callback.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
            return;
        }
        stopScan();
        ScanCallback scan = new ScanCallback() {
            @Override
            @SuppressWarnings("unchecked")
            public void onScanResult(int callbackType, ScanResult result) {
                if (systemScan != this) return;
                String address = result.getDevice().getAddress();
                if (OPTIONS.filterScan && !scanned.add(address)) return;
                String name = result.getScanRecord() == null ? null : result.getScanRecord().getDeviceName();
                if (name != null) names.put(address, name);
                Link link = links.get(address);
                callback.onLeScan(link != null ? link.device : (T) new BleDevice(address, name), result);
            }

            @Override
            public void onScanFailed(int errorCode) {
                log("scan failed " + errorCode);
                synchronized (Ble.this) {
                    if (systemScan != this) return;
                    handler.removeCallbacks(stopScanTask);
                    systemScan = null;
                    scanCallback = null;
                }
                callback.onScanFailed(errorCode);
            }
        };
        synchronized (this) {
            scanned.clear();
            scanCallback = callback;
            systemScan = scan;
        }
        scanner.startScan(scan);
        callback.onStart();
        handler.postDelayed(stopScanTask, scanPeriod);
    }

    public void stopScan() {
        BleScanCallback<T> callback;
        synchronized (this) {
            handler.removeCallbacks(stopScanTask);
            if (systemScan == null) return;
            BluetoothLeScanner scanner = isBleEnable() ? adapter().getBluetoothLeScanner() : null;
            if (scanner != null) scanner.stopScan(systemScan);
            systemScan = null;
            callback = scanCallback;
            scanCallback = null;
        }
        callback.onStop();
    }

    /** Stops the running scan a moment later. */
    public void delayStopScan() {
        if (!isScanning()) return;
        handler.removeCallbacks(stopScanTask);
        handler.postDelayed(stopScanTask, DELAY_STOP_SCAN);
    }

    // ---- connection ----

    @SuppressWarnings("unchecked")
    public void connect(String address, BleConnectCallback<T> callback) {
        Link old = links.get(address);
        if (old != null) {
            if (!old.device.isDisconnected()) return;
            old.closeGatt();
        }
        Link link = new Link((T) new BleDevice(address, names.get(address)), callback);
        links.put(address, link);
        handler.postDelayed(link.timeout, OPTIONS.connectTimeout);
        link.open();
    }

    public void cancelConnectting(T device) {
        Link link = links.get(device.getBleAddress());
        if (link == null || !link.device.isConnecting()) return;
        link.drop();
        link.connectCallback.onConnectCancel(link.device);
    }

    public void disconnect(T device) {
        disconnect(device, null);
    }

    /** Drops the link; callback hears onConnectionChanged once the device is disconnected. */
    public void disconnect(T device, BleConnectCallback<T> callback) {
        Link link = links.get(device.getBleAddress());
        if (link != null && link.device.isConnected()) {
            link.disconnectCallback = callback;
            link.gatt.disconnect();
            return;
        }
        cancelConnectting(device);
        if (callback != null) callback.onConnectionChanged(link != null ? link.device : device);
    }

    public void disconnectAll() {
        for (Link link : links.values()) disconnect(link.device);
    }

    /** Releases the link's GATT client; the library forgets the device. */
    public void close(String address) {
        Link link = links.remove(address);
        if (link != null) link.drop();
    }

    // ---- data ----

    public void startNotify(T device, BleNotiftCallback<T> callback) {
        Link link = links.get(device.getBleAddress());
        if (link == null) return;
        link.notifyCallback = callback;
        link.run(link::enableNotify);
    }

    public void write(T device, byte[] data, BleWriteCallback<T> callback) {
        Link link = links.get(device.getBleAddress());
        if (link == null || !link.device.isConnected()) {
            callback.onWiteFailed(device, "not connected");
            return;
        }
        link.writeCallback = callback;
        link.run(() -> link.write(data));
    }

    /** Queues task to be written delay ms later; the device's last write callback hears the result. */
    public void writeQueue(RequestTask task, int delay) {
        if (task != null) WriteQueue.getInstance().put(delay, task);
    }

    /** Writes a task that WriteQueue hands on. */
    public void write(RequestTask task) {
        Link link = links.get(task.getAddress());
        if (link == null || !link.device.isConnected()) {
            log("write to a device that is not connected: " + task.getAddress());
        } else if (link.writeCallback != null) {
            write(link.device, task.getData(), link.writeCallback);
        } else {
            link.run(() -> link.write(task.getData()));
        }
    }

    private class Link extends BluetoothGattCallback {
        final T device;
        final BleConnectCallback<T> connectCallback;
        final Runnable timeout = this::timedOut;
        final ArrayDeque<Runnable> ops = new ArrayDeque<>();
        BleConnectCallback<T> disconnectCallback;
        BleNotiftCallback<T> notifyCallback;
        BleWriteCallback<T> writeCallback;
        BluetoothGatt gatt;
        boolean busy;
        int retries;

        Link(T device, BleConnectCallback<T> connectCallback) {
            this.device = device;
            this.connectCallback = connectCallback;
        }

        void open() {
            device.setConnectionState(BleDevice.CONNECTING);
            BluetoothDevice remote = adapter().getRemoteDevice(device.getBleAddress());
            BluetoothGatt g = remote.connectGatt(OPTIONS.context, OPTIONS.autoConnect, this, BluetoothDevice.TRANSPORT_LE);
            // The stack may have called back (and retried) before connectGatt returned.
            if (gatt == null && device.isConnecting()) gatt = g;
        }

        void closeGatt() {
            if (gatt != null) gatt.close();
            gatt = null;
        }

        /** Ends the link without a callback. */
        void drop() {
            handler.removeCallbacks(timeout);
            closeGatt();
            device.setConnectionState(BleDevice.DISCONNECTED);
            clearOps();
        }

        private void timedOut() {
            if (!device.isConnecting()) return;
            log("connect timeout " + device.getBleAddress());
            drop();
            connectCallback.onConnectTimeOut(device);
        }

        private void failed(int status) {
            if (!device.isConnecting()) return;
            closeGatt();
            if (retries++ < OPTIONS.connectFailedRetryCount) {
                log("connect failed " + status + ", retry " + retries);
                open();
                return;
            }
            drop();
            if (OPTIONS.throwBleException) connectCallback.onConnectException(device, status);
            else connectCallback.onConnectionChanged(device);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            log("connection state " + device.getBleAddress() + " status=" + status + " state=" + newState);
            if (gatt == null && device.isConnecting()) gatt = g;
            if (g != gatt) return;
            if (device.isConnecting()) {
                if (status != BluetoothGatt.GATT_SUCCESS || newState != BluetoothProfile.STATE_CONNECTED || !g.discoverServices()) {
                    failed(status == BluetoothGatt.GATT_SUCCESS ? BluetoothGatt.GATT_FAILURE : status);
                }
            } else if (device.isConnected() && newState == BluetoothProfile.STATE_DISCONNECTED) {
                device.setConnectionState(BleDevice.DISCONNECTED);
                clearOps();
                BleConnectCallback<T> callback = disconnectCallback;
                disconnectCallback = null;
                connectCallback.onConnectionChanged(device);
                if (callback != null) callback.onConnectionChanged(device);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            if (g != gatt || !device.isConnecting()) return;
            if (status != BluetoothGatt.GATT_SUCCESS || (OPTIONS.uuidService != null && g.getService(OPTIONS.uuidService) == null)) {
                failed(status == BluetoothGatt.GATT_SUCCESS ? BluetoothGatt.GATT_FAILURE : status);
                return;
            }
            handler.removeCallbacks(timeout);
            retries = 0;
            device.setConnectionState(BleDevice.CONNECTED);
            connectCallback.onConnectionChanged(device);
            connectCallback.onReady(device);
        }

        BluetoothGattCharacteristic characteristic(UUID uuid) {
            BluetoothGattService service = gatt == null || OPTIONS.uuidService == null ? null : gatt.getService(OPTIONS.uuidService);
            return service == null || uuid == null ? null : service.getCharacteristic(uuid);
        }

        // GATT allows one operation at a time: each waits for the one before it to finish.
        void run(Runnable op) {
            boolean idle;
            synchronized (this) {
                ops.add(op);
                idle = !busy;
                busy = true;
            }
            if (idle) next();
        }

        void next() {
            Runnable op;
            synchronized (this) {
                op = ops.poll();
                busy = op != null;
            }
            if (op != null) op.run();
        }

        synchronized void clearOps() {
            ops.clear();
            busy = false;
        }

        void enableNotify() {
            BluetoothGattCharacteristic ch = characteristic(OPTIONS.uuidNotify);
            BluetoothGattDescriptor cccd = ch == null ? null : ch.getDescriptor(CCCD);
            if (cccd == null || !gatt.setCharacteristicNotification(ch, true)) {
                log("notify characteristic missing on " + device.getBleAddress());
                next();
                return;
            }
            boolean indicate = (ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0
                    && (ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0;
            cccd.setValue(indicate ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            if (!gatt.writeDescriptor(cccd)) {
                log("enable notify failed on " + device.getBleAddress());
                next();
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            try {
                if (status == BluetoothGatt.GATT_SUCCESS && CCCD.equals(descriptor.getUuid()) && notifyCallback != null) {
                    notifyCallback.onNotifySuccess(device);
                }
            } finally {
                next();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            if (notifyCallback != null) notifyCallback.onChanged(device, characteristic);
        }

        void write(byte[] data) {
            BluetoothGattCharacteristic ch = characteristic(OPTIONS.uuidWriteCha);
            if (ch == null || !device.isConnected()) {
                writeFailed(ch == null ? "write characteristic missing" : "not connected");
                return;
            }
            ch.setValue(data);
            if (!gatt.writeCharacteristic(ch)) writeFailed("write not started");
        }

        private void writeFailed(String info) {
            try {
                if (writeCallback != null) writeCallback.onWiteFailed(device, info);
            } finally {
                next();
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                writeFailed("gatt status " + status);
                return;
            }
            try {
                if (writeCallback != null) writeCallback.onWriteSuccess(device, characteristic);
            } finally {
                next();
            }
        }
    }
}
