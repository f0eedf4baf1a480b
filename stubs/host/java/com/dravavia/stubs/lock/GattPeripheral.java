// The radio and GATT side shared by the plain device stand-ins of the BlePackage jobs (a lock, a LAN
// gateway, a plain BLE device: devices that can't be had). While in range, a device advertises its
// scan record to every scan that Robolectric's ShadowBluetoothLeScanner holds (every 100 ms, on the
// main looper, as Android calls scan callbacks); a GATT connection to its address gets one service
// with a write and a notify characteristic (ShadowBluetoothGatt), connects, and hands each write the
// app makes to the device, whose replies reach the app as notifications.
package com.dravavia.stubs.lock;

import com.dravavia.stubs.Air;
import com.dravavia.stubs.GattRelay;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;

public abstract class GattPeripheral {
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    protected static final Handler MAIN = new Handler(Looper.getMainLooper());

    public final String mac;
    private final UUID service, write, notify;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notifyCh;
    /** Connections the app opened to this device. */
    public volatile int connections;

    protected GattPeripheral(String mac, UUID service, UUID write, UUID notify) {
        this.mac = mac;
        this.service = service;
        this.write = write;
        this.notify = notify;
    }

    /** The advertisement's bytes (the flags come first, then {@link #manufacturer} structures). */
    protected abstract byte[] scanRecord();

    /** Hears one write of the app. */
    protected abstract void onWrite(byte[] value);

    private final ByteArrayOutputStream incoming = new ByteArrayOutputStream();

    /**
     * Joins the app's packets of one frame (byte 1 the packet kind, byte 2 last and index, byte 3 the
     * length, then data): the whole frame once its last packet is in, else null.
     */
    protected byte[] join(byte[] packet, int kind) {
        if (packet.length < 4 || (packet[1] & 0xFF) != kind) return null;
        int last = (packet[2] >> 4) & 0x0F, index = packet[2] & 0x0F, length = packet[3] & 0xFF;
        if (index == 0) incoming.reset();
        incoming.write(packet, 4, Math.min(length, packet.length - 4));
        if (index != last) return null;
        byte[] frame = incoming.toByteArray();
        incoming.reset();
        return frame;
    }

    protected void onDisconnected() {
    }

    public synchronized boolean isConnected() {
        return gatt != null;
    }

    /** Sends value to the app as a notification of the notify characteristic. */
    protected void notifyApp(byte[] value) {
        MAIN.post(() -> {
            BluetoothGatt g;
            BluetoothGattCallback cb;
            synchronized (this) {
                g = gatt;
                cb = app;
            }
            if (g == null) return;
            notifyCh.setValue(value);
            cb.onCharacteristicChanged(g, notifyCh);
        });
    }

    /** One manufacturer specific data structure: length, 0xFF, the company id low byte first, data. */
    protected static byte[] manufacturer(int cid, byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(data.length + 3);
        out.write(0xFF);
        out.write(cid);
        out.write(cid >> 8);
        out.writeBytes(data);
        return out.toByteArray();
    }

    protected static byte[] flagsAnd(byte[]... structures) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] {2, 0x01, 0x06});
        for (byte[] s : structures) out.writeBytes(s);
        return out.toByteArray();
    }

    private void attach(BluetoothGatt g) {
        ShadowBluetoothGatt shadow = Shadow.extract(g);
        BluetoothGattService s = new BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic w = new BluetoothGattCharacteristic(write, BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic n = new BluetoothGattCharacteristic(notify, BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        n.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        s.addCharacteristic(w);
        if (!write.equals(notify)) s.addCharacteristic(n);
        shadow.addDiscoverableService(s);
        shadow.allowCharacteristicNotification(write.equals(notify) ? w : n);
        BluetoothGattCharacteristic notifyCharacteristic = write.equals(notify) ? w : n;
        shadow.setGattCallback(new Relay(shadow.getGattCallback(), notifyCharacteristic));
        onAttach(g, shadow);
        MAIN.post(g::connect);
    }

    /** A connection to this device was set up (one service, not yet connected): a device may offer more on it. */
    protected void onAttach(BluetoothGatt g, ShadowBluetoothGatt shadow) {
    }

    /** Passes the stack's callbacks on to the app and lets the device hear what the app writes. */
    private final class Relay extends GattRelay {
        private final BluetoothGattCharacteristic n;

        Relay(BluetoothGattCallback to, BluetoothGattCharacteristic n) {
            super(to);
            this.n = n;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            boolean dropped;
            synchronized (GattPeripheral.this) {
                dropped = newState != BluetoothProfile.STATE_CONNECTED && gatt == g;
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    gatt = g;
                    app = to;
                    notifyCh = n;
                    connections++;
                } else if (dropped) {
                    gatt = null;
                }
            }
            to.onConnectionStateChange(g, status, newState);
            if (dropped) onDisconnected();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue() == null ? new byte[0] : c.getValue().clone();
            // The device hears the write before the app hears it done (and writes the next one).
            if (write.equals(c.getUuid()) && value.length > 0) MAIN.post(() -> onWrite(value));
            to.onCharacteristicWrite(g, c, status);
        }
    }

    // ---- the radio range ----

    private static final List<GattPeripheral> IN_RANGE = new CopyOnWriteArrayList<>();
    private static Thread air;

    /** Puts the devices in range of the phone, whose Bluetooth is on and whose user let the app scan. */
    public static synchronized void start(Context context, GattPeripheral... devices) {
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        Shadows.shadowOf(adapter).setEnabled(true);
        Shadows.shadowOf((android.app.Application) context.getApplicationContext())
                .grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION,
                        android.Manifest.permission.ACCESS_FINE_LOCATION);
        for (GattPeripheral device : devices) {
            Shadows.shadowOf(adapter.getRemoteDevice(device.mac)).setGattConnectionInterceptor(device::attach);
        }
        IN_RANGE.addAll(Arrays.asList(devices));
        if (air != null) return;
        air = Air.start("gatt-air", 100, () -> advertise(adapter));
    }

    public static synchronized void stop() {
        if (air != null) air.interrupt();
        air = null;
        IN_RANGE.clear();
    }

    private static void advertise(BluetoothAdapter adapter) {
        BluetoothLeScanner scanner = adapter.isEnabled() ? adapter.getBluetoothLeScanner() : null;
        if (scanner == null) return;
        List<ScanCallback> scans = new ArrayList<>(((org.robolectric.shadows.ShadowBluetoothLeScanner) Shadow.extract(scanner)).getScanCallbacks());
        for (GattPeripheral device : IN_RANGE) {
            if (device.isConnected()) continue; // a connected peripheral stops advertising
            ScanResult result = new ScanResult(adapter.getRemoteDevice(device.mac),
                    ScanRecord.parseFromBytes(device.scanRecord()), -50, SystemClock.elapsedRealtimeNanos());
            for (ScanCallback scan : scans) scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }
}
