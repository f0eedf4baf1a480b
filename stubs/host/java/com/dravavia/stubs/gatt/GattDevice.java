// Stand-in for one of the maker's GATT devices (a device can't be had), reached through
// Robolectric's Bluetooth shadows: it advertises a scan record with manufacturer id 0x0712 (type,
// flags, pid, MAC), and when the app connects (ShadowBluetoothDevice's connection interceptor) it
// offers service 0xFEB3 with fed4..fed8 and answers every frame written to it, computed from the
// request: the random (0x10) with a cipher from its device secret (0x11), the key check (0x12/0x13),
// properties written (0x0D through the schema's attribute types, 0x02 direct: type+value pairs split
// by the schema's value lengths) with an ack of the same msgId (0x0E/0x03) and a report of each changed
// value (cmd 1), Wi-Fi parameters (TLV 06) with
// its token (0x0C) and the join result (0x15), the add-device result (0x14 -> 0x15) and OTA frames.
// Frames: [encrypted 0x10 | msgId, cmd, (last << 4) | index, length] + payload; encrypted payloads
// are AES-CBC under the key the cloud issued, with the random as IV and 1..16 padding bytes.
package com.dravavia.stubs.gatt;

import com.dravavia.stubs.Air;
import com.dravavia.stubs.GattRelay;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

public final class GattDevice {
    public static final UUID SERVICE = uuid(0xFEB3), READ = uuid(0xFED4), WRITE = uuid(0xFED5), INDICATE = uuid(0xFED6),
            WRITE_NO_RSP = uuid(0xFED7), NOTIFY = uuid(0xFED8), CCCD = uuid(0x2902);

    public final String mac;
    /** The MAC without colons, upper case: the dn the app and the cloud know it by. */
    public final String dn;
    public final int pid;
    /** Factory data the cloud holds too (hex, 16 bytes). */
    public final String secret;
    /** The largest ATT MTU the device takes. */
    public volatile int mtu = 247;
    /** Bit 6 of the flags: the device was reset and waits to be added. */
    public volatile boolean reset = true;
    private String random;
    private byte[] bleKey;
    /** Attribute values by attribute type, as the app last wrote them. */
    public final Map<Integer, byte[]> attributes = new HashMap<>();
    /** The Wi-Fi the app sent (ssid, pwd) and the token this device handed out for it. */
    public volatile String ssid, password, token;
    /** The last add-device result the app notified, -1 before any. */
    public volatile int addResult = -1;
    /** The device's id at the cloud (OTA auth codes are issued for it). */
    public final String iotId;
    /** The firmware model type and version (the SDK's int form: 7 bits each of main, sub, revised at bits 25, 18, 11). */
    public volatile int modelType = 1, firmwareVersion = 1 << 25;
    /** The old version of the last differential upgrade the app authorised with the cloud's code, -1 before any. */
    public volatile int otaAuthType = -1;
    /** Each attribute's value length by attribute type, as the product's schema (its direct Properties table) gives them. */
    private static final Map<Integer, Integer> VALUE_LENGTHS = new HashMap<>();
    static {
        for (Map.Entry<String, com.google.gson.JsonElement> e : com.google.gson.JsonParser.parseString(com.dravavia.stubs.server.GattRoutes.LAMP_SCHEMA)
                .getAsJsonObject().getAsJsonObject("Properties").entrySet()) {
            VALUE_LENGTHS.put(e.getValue().getAsJsonObject().get("attrType").getAsInt(), e.getValue().getAsJsonObject().get("valueLength").getAsInt());
        }
    }
    private final Map<Integer, ByteArrayOutputStream> partial = new HashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notify;

    public GattDevice(String mac, int pid) {
        this.mac = mac;
        this.dn = mac.replace(":", "").toUpperCase(Locale.ROOT);
        this.pid = pid;
        this.secret = hex(hmac(dn.getBytes(StandardCharsets.UTF_8), "factory".getBytes(StandardCharsets.UTF_8), 16));
        this.iotId = "iot" + dn;
    }

    /** The auth code of a differential upgrade from the given old main version: device and cloud derive it from the secret. */
    public static byte[] abupAuthCode(String secretHex, int type) {
        return hmac(unhex(secretHex), ("abup" + type).getBytes(StandardCharsets.UTF_8), 8);
    }

    /** CRC-16/CCITT-FALSE, the check value the firmware's sign carries. */
    public static int crc16(byte[] data) {
        int crc = 0xFFFF;
        for (byte b : data) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
        }
        return crc & 0xFFFF;
    }

    /** The cipher the device answers a random with: HMAC-SHA256 of the random under its secret, 16 bytes. */
    public static byte[] cipher(String secretHex, String random) {
        return hmac(unhex(secretHex), random.getBytes(StandardCharsets.UTF_8), 16);
    }

    /** The link key both the device and the cloud derive from a confirmed cipher. */
    public static byte[] bleKey(String secretHex, byte[] cipher) {
        return hmac(unhex(secretHex), cipher, 16);
    }

    // ---- advertising ----

    /** Manufacturer data under 0x0712: type 0xB0 (GATT device), flags, pid (4, low byte first), MAC (low byte first). */
    ScanResult scanResult(BluetoothAdapter adapter) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(0xB0);
        data.write(reset ? 0x40 : 0x20);
        data.writeBytes(le(pid, 4));
        byte[] macBytes = unhex(dn);
        for (int i = 5; i >= 0; i--) data.write(macBytes[i]);
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.writeBytes(new byte[] {2, 0x01, 0x06, (byte) (data.size() + 3), (byte) 0xFF, 0x12, 0x07});
        record.writeBytes(data.toByteArray());
        return new ScanResult(adapter.getRemoteDevice(mac), ScanRecord.parseFromBytes(record.toByteArray()),
                -50 - (macBytes[5] & 0x0F), SystemClock.elapsedRealtimeNanos());
    }

    // ---- the GATT link ----

    private void attach(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        int[][] chars = {
            {0xFED4, BluetoothGattCharacteristic.PROPERTY_READ},
            {0xFED5, BluetoothGattCharacteristic.PROPERTY_WRITE},
            {0xFED6, BluetoothGattCharacteristic.PROPERTY_INDICATE},
            {0xFED7, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE},
            {0xFED8, BluetoothGattCharacteristic.PROPERTY_NOTIFY}
        };
        for (int[] c : chars) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid(c[0]), c[1],
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(characteristic);
            shadow.allowCharacteristicNotification(characteristic);
        }
        shadow.addDiscoverableService(service);
        synchronized (this) {
            this.gatt = gatt;
            this.app = shadow.getGattCallback();
            this.notify = null;
            partial.clear();
        }
        shadow.setGattCallback(new GattRelay(app) {
            @Override
            public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
                // The device's own limit.
                to.onMtuChanged(g, Math.min(mtu, GattDevice.this.mtu), status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                if (d.getCharacteristic().getUuid().equals(NOTIFY)) notify = d.getCharacteristic();
                to.onDescriptorWrite(g, d, status);
            }

            @Override
            @SuppressWarnings("deprecation")
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                byte[] written = c.getValue();
                to.onCharacteristicWrite(g, c, status);
                if (written != null) hear(written.clone());
            }
        });
        // The link comes up once the phone has asked for it.
        main.post(() -> shadow.notifyConnection(mac));
    }

    /** One frame from the phone: joins the packets of a message, then answers it. */
    private synchronized void hear(byte[] frame) {
        if (frame.length < 4) return;
        int msgId = frame[0] & 0x0F, cmd = frame[1] & 0xFF, last = (frame[2] >> 4) & 0x0F, index = frame[2] & 0x0F;
        byte[] payload = Arrays.copyOfRange(frame, 4, frame.length);
        if ((frame[0] & 0x10) != 0) {
            payload = decrypt(payload);
            if (payload == null) return;
        }
        if (index == 0) partial.remove(msgId);
        ByteArrayOutputStream message = partial.computeIfAbsent(msgId, k -> new ByteArrayOutputStream());
        message.writeBytes(payload);
        if (index < last) return;
        partial.remove(msgId);
        heardLast = last;
        answer(msgId, cmd, message.toByteArray());
    }

    private void answer(int msgId, int cmd, byte[] p) {
        switch (cmd) {
            case 0x10: // the random from the cloud; the cipher from the device secret goes back in clear
                random = new String(p, StandardCharsets.UTF_8);
                bleKey = null;
                send(msgId, 0x11, cipher(secret, random), false);
                break;
            case 0x12: // the app confirmed the cipher with the cloud: from now on the link is encrypted
                bleKey = bleKey(secret, cipher(secret, random));
                send(msgId, 0x13, new byte[] {0}, false);
                break;
            case 0x0D:
                if (p.length > 0 && p[0] == 0x06) {
                    wifi(msgId, p);
                } else if (p.length >= 4 && p[0] == 0x08) { // a thing-model attribute: 08, length, type (2), value
                    int type = (p[2] & 0xFF) | (p[3] & 0xFF) << 8;
                    byte[] value = Arrays.copyOfRange(p, 4, Math.min(p.length, 2 + (p[1] & 0xFF)));
                    send(msgId, 0x0E, new byte[] {0}, true);
                    changed(type, value);
                }
                break;
            case 0x02: // direct: type (2), value, for each attribute written (values as long as the schema gives them)
                if (p.length >= 2) send(msgId, 0x03, new byte[] {0}, true);
                for (int i = 0, end; i + 2 <= p.length; i = end) {
                    int type = (p[i] & 0xFF) | (p[i + 1] & 0xFF) << 8;
                    end = Math.min(p.length, i + 2 + VALUE_LENGTHS.getOrDefault(type, p.length));
                    reportDirect(type, Arrays.copyOfRange(p, i + 2, end));
                }
                break;
            case 0x20: case 0x22: case 0x2B: case 0x2F: case 0x25:
                ota(msgId, cmd, p);
                break;
            case 0x14: // the app's add-device result: 1 when it was added; the device takes it (1)
                addResult = p.length > 0 ? p[0] & 0xFF : -1;
                if (addResult == 1) reset = false;
                send(msgId, 0x15, new byte[] {1}, true);
                break;
            default:
                break;
        }
    }

    private int heardLast, otaVersion, otaSize, otaSign, otaFrames = 3;
    private ByteArrayOutputStream otaImage;

    /**
     * OTA frames (in clear; numbers low byte first): 0x20 [model] -> 0x21 [model, version (4)];
     * 0x22 [model, version (4), size (4), sign (2), mode] -> 0x23 [allowed, offset (4), frames - 1],
     * or for a differential upgrade (mode != 0) first 0x2A [old main version], answered by
     * 0x2B [type, length, auth code]; each 0x2F of image bytes is appended at the offset and acked
     * 0x24 [(last << 4) | last, offset (4)]; 0x25 -> 0x26 [1] when the size and the CRC (the sign,
     * unless 0xFFFF) match, and the device then runs the new version.
     */
    private void ota(int msgId, int cmd, byte[] p) {
        switch (cmd) {
            case 0x20:
                send(msgId, 0x21, concat(new byte[] {(byte) modelType}, le(firmwareVersion, 4)), false);
                break;
            case 0x22:
                if (p.length < 12) return;
                otaVersion = le(p, 1, 4);
                otaSize = le(p, 5, 4);
                otaSign = le(p, 9, 2);
                otaImage = new ByteArrayOutputStream();
                int oldMain = firmwareVersion >>> 25 & 0x7F;
                if ((p[11] & 0xFF) != 0) send(msgId, 0x2A, new byte[] {(byte) oldMain}, false);
                else otaAllow(msgId, (p[0] & 0xFF) == modelType);
                break;
            case 0x2B:
                boolean authorised = p.length >= 2 && otaImage != null
                        && Arrays.equals(Arrays.copyOfRange(p, 2, Math.min(p.length, 2 + (p[1] & 0xFF))), abupAuthCode(secret, p[0]));
                if (authorised) otaAuthType = p[0];
                otaAllow(msgId, authorised);
                break;
            case 0x2F:
                if (otaImage == null || otaImage.size() + p.length > otaSize) {
                    send(msgId, 0x0F, new byte[] {1}, false);
                    return;
                }
                otaImage.writeBytes(p);
                // every packet of the message came (hear joins them): the last one's number twice
                send(msgId, 0x24, concat(new byte[] {(byte) (heardLast << 4 | heardLast)}, le(otaImage.size(), 4)), false);
                break;
            case 0x25:
                byte[] image = otaImage == null ? new byte[0] : otaImage.toByteArray();
                boolean good = image.length == otaSize && (otaSign == 0xFFFF || crc16(image) == otaSign);
                if (good) firmwareVersion = otaVersion;
                otaImage = null;
                send(msgId, 0x26, new byte[] {(byte) (good ? 1 : 0)}, false);
                break;
            default:
                break;
        }
    }

    private void otaAllow(int msgId, boolean allowed) {
        send(msgId, 0x23, concat(concat(new byte[] {(byte) (allowed ? 1 : 0)}, le(0, 4)), new byte[] {(byte) (otaFrames - 1)}), false);
    }

    private static int le(byte[] p, int from, int length) {
        int value = 0;
        for (int i = 0; i < length; i++) value |= (p[from + i] & 0xFF) << (8 * i);
        return value;
    }

    /** A changed attribute is stored and reported (cmd 1: 08, length, type, value). */
    private void changed(int type, byte[] value) {
        byte[] old = attributes.put(type, value);
        if (old != null && Arrays.equals(old, value)) return;
        ByteArrayOutputStream report = new ByteArrayOutputStream();
        report.write(0x08);
        report.write(value.length + 2);
        report.writeBytes(le(type, 2));
        report.writeBytes(value);
        send(ownMsgId(), 0x01, report.toByteArray(), true);
    }

    /**
     * A changed attribute written directly is stored and reported in the direct layout (cmd 1):
     * five bytes the app's direct model reads as opcode and status (here the device's pid, low byte
     * first, and 0), then type (2) and value.
     */
    private void reportDirect(int type, byte[] value) {
        byte[] old = attributes.put(type, value);
        if (old != null && Arrays.equals(old, value)) return;
        send(ownMsgId(), 0x01, concat(concat(concat(le(pid, 4), new byte[] {0}), le(type, 2)), value), true);
    }

    private int nextMsgId;

    /** The msgId of a message the device starts: 1 to 15 in turn. */
    private synchronized int ownMsgId() {
        nextMsgId = nextMsgId % 15 + 1;
        return nextMsgId;
    }

    /**
     * Wi-Fi parameters: TLV 06 holding 01 ssid, 02 pwd, 03 bssid, 05 random. Answers 0x0C with TLV 06
     * holding F0 [1] (taken), keeps the token both sides derive (SHA-256 of bssid, random and
     * password, 16 bytes), then 0x15 with the join result: 1 when the password fits WPA (8 to 63
     * characters, or none for an open network).
     */
    private void wifi(int msgId, byte[] p) {
        Map<Integer, byte[]> tlv = tlv(p, 2, Math.min(p.length, 2 + (p[1] & 0xFF)));
        boolean taken = tlv.containsKey(1);
        if (taken) {
            ssid = new String(tlv.get(1), StandardCharsets.UTF_8);
            password = tlv.containsKey(2) ? new String(tlv.get(2), StandardCharsets.UTF_8) : "";
            byte[] seed = concat(concat(tlv.getOrDefault(3, new byte[0]), tlv.getOrDefault(5, new byte[0])),
                    password.getBytes(StandardCharsets.UTF_8));
            try {
                token = hex(Arrays.copyOf(java.security.MessageDigest.getInstance("SHA-256").digest(seed), 16));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        send(msgId, 0x0C, new byte[] {0x06, 0x03, (byte) 0xF0, 0x01, (byte) (taken ? 1 : 0)}, true);
        if (!taken) return;
        int joined = password.isEmpty() || password.length() >= 8 && password.length() <= 63 ? 1 : 0;
        main.post(() -> send(ownMsgId(), 0x15, new byte[] {(byte) joined}, true));
    }

    private static Map<Integer, byte[]> tlv(byte[] p, int from, int to) {
        Map<Integer, byte[]> tlv = new HashMap<>();
        for (int i = from; i + 1 < to; ) {
            int t = p[i] & 0xFF, l = p[i + 1] & 0xFF;
            tlv.put(t, Arrays.copyOfRange(p, i + 2, Math.min(to, i + 2 + l)));
            i += 2 + l;
        }
        return tlv;
    }

    /** Sends one message to the phone as notifications, split to 16-byte packets, encrypted once the key is set. */
    synchronized void send(int msgId, int cmd, byte[] payload, boolean encrypt) {
        boolean sealed = encrypt && bleKey != null;
        int chunk = 16, count = Math.max(1, (payload.length + chunk - 1) / chunk);
        List<byte[]> packets = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            byte[] part = Arrays.copyOfRange(payload, i * chunk, Math.min(payload.length, (i + 1) * chunk));
            byte[] header = {(byte) ((sealed ? 0x10 : 0) | msgId & 0x0F), (byte) cmd,
                    (byte) (count == 1 ? 0 : ((count - 1) << 4 | i)), (byte) part.length};
            packets.add(concat(header, sealed ? encrypt(part) : part));
        }
        BluetoothGatt g = gatt;
        BluetoothGattCallback a = app;
        main.post(() -> {
            BluetoothGattCharacteristic n = notify;
            if (n == null || g != gatt) return;
            for (byte[] packet : packets) {
                n.setValue(packet);
                a.onCharacteristicChanged(g, n);
            }
        });
    }

    private byte[] encrypt(byte[] plain) {
        int padding = 16 - plain.length % 16;
        byte[] padded = Arrays.copyOf(plain, plain.length + padding);
        Arrays.fill(padded, plain.length, padded.length, (byte) padding);
        return aes(Cipher.ENCRYPT_MODE, padded);
    }

    private byte[] decrypt(byte[] sealed) {
        if (bleKey == null || sealed.length == 0 || sealed.length % 16 != 0) return null;
        byte[] plain = aes(Cipher.DECRYPT_MODE, sealed);
        int padding = plain[plain.length - 1] & 0xFF;
        return padding < 1 || padding > 16 ? null : Arrays.copyOf(plain, plain.length - padding);
    }

    private byte[] aes(int mode, byte[] data) {
        try {
            Cipher c = Cipher.getInstance("AES/CBC/NoPadding");
            c.init(mode, new SecretKeySpec(bleKey, "AES"), new IvParameterSpec(random.getBytes(StandardCharsets.UTF_8)));
            return c.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- the radio range ----

    private static final List<GattDevice> IN_RANGE = new CopyOnWriteArrayList<>();
    private static Thread air;

    /**
     * Puts the devices in range of the phone, whose Bluetooth is on and whose user let the app scan
     * (location): every 100 ms the main looper hands their advertisements to the running scans, and
     * a GATT connection to one of their addresses reaches the device.
     */
    public static synchronized void start(Context context, GattDevice... devices) {
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        Shadows.shadowOf(adapter).setEnabled(true);
        Shadows.shadowOf((android.app.Application) context.getApplicationContext())
                .grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION,
                        android.Manifest.permission.ACCESS_FINE_LOCATION);
        for (GattDevice device : devices) {
            IN_RANGE.add(device);
            ShadowBluetoothDevice shadow = Shadow.extract(adapter.getRemoteDevice(device.mac));
            shadow.setGattConnectionInterceptor(device::attach);
        }
        if (air != null) return;
        air = Air.start("gatt-air", 250, () -> advertise(adapter));
    }

    /** Takes every device out of range. */
    public static synchronized void stop() {
        if (air != null) air.interrupt();
        air = null;
        IN_RANGE.clear();
    }

    private static void advertise(BluetoothAdapter adapter) {
        android.bluetooth.le.BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) return;
        ShadowBluetoothLeScanner shadow = Shadow.extract(scanner);
        List<ScanCallback> scans = new ArrayList<>(shadow.getScanCallbacks());
        for (GattDevice device : IN_RANGE) {
            ScanResult result = device.scanResult(adapter);
            for (ScanCallback scan : scans) scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    private static UUID uuid(int short16) {
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", short16));
    }

    private static byte[] hmac(byte[] key, byte[] data, int length) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return Arrays.copyOf(mac.doFinal(data), length);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    static byte[] le(int value, int length) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) bytes[i] = (byte) (value >> (8 * i));
        return bytes;
    }

    public static byte[] unhex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }

    public static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) out.append(String.format("%02X", b));
        return out.toString();
    }
}
