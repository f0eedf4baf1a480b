// Stand-in for the DFU bootloader of the door lock (a device that can't be had): the target side of
// Nordic's legacy DFU protocol as the served DFU library (no.nordicsemi.android:dfu) speaks it, on
// the lock's GATT connection (Robolectric's ShadowBluetoothGatt). Service 00001530-1212-efde-1523-
// 785feabcd123: control point 1531 (write, notify), packet 1532 (write without response), version
// 1534 (0.8: the extended init packet is required). Control point: 01 type → the image sizes (3 × 4
// bytes) on the packet → 10 01 01; 02 00, the init packet on the packet, 02 01 → 10 02 01 (the last
// two bytes of the init packet are the image's CRC-16/CCITT); 08 n → a receipt 11 [bytes received]
// after every n packets; 03, the image on the packet → 10 03 01 once its size is in; 04 → 10 04 01
// when the image's CRC matches the init packet's (05 when it doesn't); 05 → it runs the new image
// and drops the link; 06 → drops the link.
package com.dravavia.stubs.lock;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;
import com.dravavia.stubs.GattRelay;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.robolectric.shadows.ShadowBluetoothGatt;

public final class DfuTarget {
    public static final UUID SERVICE = UUID.fromString("00001530-1212-efde-1523-785feabcd123"),
            CONTROL = UUID.fromString("00001531-1212-efde-1523-785feabcd123"),
            PACKET = UUID.fromString("00001532-1212-efde-1523-785feabcd123"),
            VERSION = UUID.fromString("00001534-1212-efde-1523-785feabcd123");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final String mac;
    private int op, size, receiptEvery, sinceReceipt;
    private ByteArrayOutputStream init = new ByteArrayOutputStream(), image = new ByteArrayOutputStream();
    /** The image the lock runs after the last update that completed (null before any). */
    public volatile byte[] running;

    public DfuTarget(String mac) {
        this.mac = mac;
    }

    /**
     * A firmware package as the DFU library reads it (a zip: manifest.json, the application image
     * and its init packet: device type and revision, application version, the soft devices it
     * runs on, the image's CRC-16).
     */
    public static byte[] firmwarePackage(byte[] image, int version) {
        ByteArrayOutputStream dat = new ByteArrayOutputStream();
        dat.writeBytes(new byte[] {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF});
        for (int i = 0; i < 4; i++) dat.write(version >> (8 * i));
        dat.writeBytes(new byte[] {1, 0, (byte) 0xFE, (byte) 0xFF});
        int crc = crc16(image);
        dat.write(crc);
        dat.write(crc >> 8);
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("manifest.json"));
            out.write("{\"manifest\":{\"application\":{\"bin_file\":\"lock.bin\",\"dat_file\":\"lock.dat\"}}}".getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("lock.bin"));
            out.write(image);
            out.putNextEntry(new ZipEntry("lock.dat"));
            out.write(dat.toByteArray());
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return zip.toByteArray();
    }

    /** CRC-16/CCITT (initial 0xFFFF), as the legacy init packet carries it. */
    public static int crc16(byte[] data) {
        int crc = 0xFFFF;
        for (byte b : data) {
            crc = ((crc >>> 8) | (crc << 8)) & 0xFFFF;
            crc ^= b & 0xFF;
            crc ^= (crc & 0xFF) >> 4;
            crc ^= (crc << 12) & 0xFFFF;
            crc ^= ((crc & 0xFF) << 5) & 0xFFFF;
        }
        return crc;
    }

    /** Offers the DFU service on a new connection to the lock and hears what the app writes to it. */
    void attach(BluetoothGatt gatt, ShadowBluetoothGatt shadow) {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic control = new BluetoothGattCharacteristic(CONTROL,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        control.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattCharacteristic packet = new BluetoothGattCharacteristic(PACKET,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic version = new BluetoothGattCharacteristic(VERSION,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        version.setValue(new byte[] {8, 0});
        service.addCharacteristic(control);
        service.addCharacteristic(packet);
        service.addCharacteristic(version);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(control);
        shadow.setGattCallback(new GattRelay(shadow.getGattCallback()) {
            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                // heard before the app learns the write went out (it writes the next packet then)
                byte[] value = c.getValue() == null ? new byte[0] : c.getValue().clone();
                if (CONTROL.equals(c.getUuid())) control(value, g, shadow, control);
                else if (PACKET.equals(c.getUuid())) packet(value, g, control);
                to.onCharacteristicWrite(g, c, status);
            }
        });
    }

    private synchronized void control(byte[] v, BluetoothGatt g, ShadowBluetoothGatt shadow, BluetoothGattCharacteristic control) {
        if (v.length == 0) return;
        switch (v[0]) {
            case 0x01: // start: the image sizes follow on the packet characteristic
                op = 1;
                size = 0;
                init = new ByteArrayOutputStream();
                image = new ByteArrayOutputStream();
                break;
            case 0x02:
                if (v.length > 1 && v[1] == 0) {
                    op = 2;
                    init = new ByteArrayOutputStream();
                } else {
                    op = 0;
                    respond(g, control, 2, init.size() >= 2 ? 1 : 2);
                }
                break;
            case 0x08:
                receiptEvery = v.length > 2 ? (v[1] & 0xFF) | (v[2] & 0xFF) << 8 : 0;
                break;
            case 0x03:
                op = 3;
                sinceReceipt = 0;
                break;
            case 0x04:
                byte[] dat = init.toByteArray();
                int crc = dat.length >= 2 ? (dat[dat.length - 2] & 0xFF) | (dat[dat.length - 1] & 0xFF) << 8 : -1;
                respond(g, control, 4, image.size() == size && crc16(image.toByteArray()) == crc ? 1 : 5);
                break;
            case 0x05: // activate and reset: runs the new image
                running = image.toByteArray();
                MAIN.post(() -> shadow.notifyDisconnection(mac));
                break;
            case 0x06:
                MAIN.post(() -> shadow.notifyDisconnection(mac));
                break;
            default:
                respond(g, control, v[0], 3);
        }
    }

    private synchronized void packet(byte[] v, BluetoothGatt g, BluetoothGattCharacteristic control) {
        if (op == 1 && v.length >= 12) { // soft device, bootloader, application sizes
            size = (v[8] & 0xFF) | (v[9] & 0xFF) << 8 | (v[10] & 0xFF) << 16 | (v[11] & 0xFF) << 24;
            op = 0;
            respond(g, control, 1, size > 0 ? 1 : 3);
        } else if (op == 2) {
            init.writeBytes(v);
        } else if (op == 3) {
            image.writeBytes(v);
            if (image.size() >= size) {
                op = 0;
                respond(g, control, 3, image.size() == size ? 1 : 6);
            } else if (receiptEvery > 0 && ++sinceReceipt == receiptEvery) {
                sinceReceipt = 0;
                int n = image.size();
                notifyApp(g, control, new byte[] {0x11, (byte) n, (byte) (n >> 8), (byte) (n >> 16), (byte) (n >> 24)});
            }
        }
    }

    private void respond(BluetoothGatt g, BluetoothGattCharacteristic control, int request, int status) {
        notifyApp(g, control, new byte[] {0x10, (byte) request, (byte) status});
    }

    @SuppressWarnings("deprecation")
    private void notifyApp(BluetoothGatt g, BluetoothGattCharacteristic control, byte[] value) {
        MAIN.post(() -> {
            control.setValue(value);
            org.robolectric.shadow.api.Shadow.<ShadowBluetoothGatt>extract(g).getGattCallback().onCharacteristicChanged(g, control);
        });
    }
}
