// Stand-in for a beacon device of the beacon SDK (com/dravavia/beacon; a device can't be had). It
// hears what the app advertises (the frames that go out as 16-bit service UUIDs: 0x11 0xBC, a
// command/tid byte, the payload), through ShadowLeAdvertiser, and answers with reply beacons
// (manufacturer data under its CID) through the scan callbacks that Robolectric's
// ShadowBluetoothLeScanner holds, computed from each request: its device info to a discovery by
// its dn or its product id, nothing to an identify (it counts the blinks), and to the two
// config-resource frames, once they decrypt with its device secret (AES-CCM, nonce from its MAC),
// a CONFIG_RESPONSE encrypted the same way; from then on it is provisioned (random 0000).
// start(...) puts devices in radio range; each new advertisement is heard once.
package com.dravavia.stubs.beacon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.SystemClock;
import com.dravavia.stubs.ShadowLeAdvertiser;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CCMBlockCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

public final class BeaconDevice {
    private static final int DISCOVERY_WITH_PID = 1, DISCOVERY_WITH_DEVICE_NAME = 2, IDENTIFY_GROUP = 3,
            IDENTIFY_DEVICES = 4, INDICATE_RESOURCES_1 = 5, INDICATE_RESOURCES_2 = 6, DEVICES_INFO = 0x0A,
            CONFIG_RESPONSE = 0x0B;
    /** Firmware 1.2.3_0004 in the packed form of the app's VersionUtils. */
    private static final int FIRMWARE = (1 << 25) | (2 << 18) | (3 << 11) | 4;

    public final String mac;
    /** The MAC without colons, upper case: the dn the app and the cloud know it by. */
    public final String dn;
    public final int pid;
    public final int elementNumber = 1;
    /** Factory data the cloud holds too: the auth code (8 bytes, hex) and the device secret (4 bytes, hex). */
    public final String auth;
    public final String secret;
    private final int cid;
    private final byte[] macBytes;
    private final long bootAt = System.currentTimeMillis();
    private int random;
    private byte[] resources1;
    /** Identify frames heard (each makes a real device blink). */
    public volatile int identified;
    /** Set by provisioning: the mesh keys and address the app configured. */
    public volatile String netKey, appKey;
    public volatile int unicastAddress = -1, ivIndex;

    /** @param cid one of the company ids the app reads replies under: 0xBC11, 0xBD40, 0xBE6F */
    public BeaconDevice(String mac, int pid, int cid) {
        this.mac = mac;
        this.dn = mac.replace(":", "").toUpperCase(Locale.ROOT);
        this.pid = pid;
        this.cid = cid;
        this.macBytes = hex(dn);
        Random factory = new Random(dn.hashCode());
        byte[] authBytes = new byte[8];
        factory.nextBytes(authBytes);
        this.auth = hex(authBytes);
        this.secret = String.format("%08X", factory.nextInt());
        this.random = 1 + factory.nextInt(0xFFFF);
    }

    /** Hears one frame; returns the reply's manufacturer data after the CID, or null for no reply. */
    public synchronized byte[] hear(byte[] frame) {
        if (frame.length < 3 || (frame[0] & 0xFF) != 0x11 || (frame[1] & 0xFF) != 0xBC) return null;
        int cmd = (frame[2] >> 4) & 0x0F, tid = frame[2] & 0x0F;
        byte[] p = Arrays.copyOfRange(frame, 3, frame.length);
        switch (cmd) {
            case DISCOVERY_WITH_PID:
                return p.length >= 3 && isMine(u16(p[1], p[2])) ? info(tid) : null;
            case DISCOVERY_WITH_DEVICE_NAME: // the dn's last two bytes, low byte first
                return p.length >= 3 && p[1] == macBytes[5] && p[2] == macBytes[4] ? info(tid) : null;
            case IDENTIFY_GROUP: // limit, runtime (2), pid (2)
                if (p.length >= 5 && isMine(u16(p[3], p[4]))) identified++;
                return null;
            case IDENTIFY_DEVICES: // the dn's last three bytes
                if (p.length >= 4 && Arrays.equals(Arrays.copyOfRange(p, 1, 4), Arrays.copyOfRange(macBytes, 3, 6))) {
                    identified++;
                }
                return null;
            case INDICATE_RESOURCES_1:
                resources1 = p;
                return null;
            case INDICATE_RESOURCES_2:
                return resources1 == null || p.length != 23 ? null : configure(tid, p);
            default:
                return null;
        }
    }

    private boolean isMine(int wanted) {
        return wanted == 0xFFFF || wanted == (pid & 0xFFFF);
    }

    /** DEVICES_INFO: MAC (low byte first), pid (4), element count, auth (8), random (2), run time (2). */
    private byte[] info(int tid) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(DEVICES_INFO << 4 | tid);
        out.writeBytes(reversed(macBytes));
        out.writeBytes(le(pid, 4));
        out.write(elementNumber);
        out.writeBytes(hex(auth));
        out.writeBytes(le(random, 2));
        out.writeBytes(le((int) ((System.currentTimeMillis() - bootAt) / 1000), 2));
        return out.toByteArray();
    }

    /**
     * The two halves carry 42 encrypted bytes and a 4-byte tag: net key, app key, IV index, 0x0F,
     * unicast address, group, position, 2 provisioner random bytes. Frames meant for another device
     * don't decrypt here and get no answer.
     */
    private byte[] configure(int tid, byte[] resources2) {
        ByteArrayOutputStream sealed = new ByteArrayOutputStream();
        sealed.write(resources1, 0, 21);
        sealed.write(resources2, 0, 21);
        sealed.write(resources1, 21, 2);
        sealed.write(resources2, 21, 2);
        byte[] plain = ccm(false, sealed.toByteArray());
        if (plain == null || plain.length != 42 || plain[33] != 0x0F) return null;
        resources1 = null;
        int cache = netKey != null ? 1 : 0;
        netKey = hex(Arrays.copyOfRange(plain, 0, 16));
        appKey = hex(Arrays.copyOfRange(plain, 16, 32));
        ivIndex = plain[32] & 0xFF;
        unicastAddress = u16(plain[35], plain[34]);
        random = 0;
        // Status 1 (done), the address and group taken, the firmware version, whether it held a
        // configuration before.
        ByteArrayOutputStream response = new ByteArrayOutputStream();
        response.write(1);
        response.write(plain, 34, 4);
        response.writeBytes(le(FIRMWARE, 4));
        response.write(cache);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(CONFIG_RESPONSE << 4 | tid);
        out.writeBytes(reversed(macBytes));
        out.writeBytes(ccm(true, response.toByteArray()));
        return out.toByteArray();
    }

    /** AES-CCM with a 4-byte tag; key: the secret and 12 zero bytes; nonce: the MAC low byte first and 7 zero bytes. */
    private byte[] ccm(boolean encrypt, byte[] data) {
        CCMBlockCipher cipher = new CCMBlockCipher(new AESEngine());
        cipher.init(encrypt, new AEADParameters(new KeyParameter(Arrays.copyOf(hex(secret), 16)), 32,
                Arrays.copyOf(reversed(macBytes), 13)));
        try {
            return cipher.processPacket(data, 0, data.length);
        } catch (Exception e) {
            return null;
        }
    }

    /** The scan result a phone gets from this reply: flags, then the manufacturer data under this device's CID. */
    ScanResult scanResult(BluetoothAdapter adapter, byte[] reply) {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.writeBytes(new byte[] {2, 0x01, 0x06, (byte) (reply.length + 3), (byte) 0xFF});
        record.writeBytes(le(cid, 2));
        record.writeBytes(reply);
        return new ScanResult(adapter.getRemoteDevice(mac), ScanRecord.parseFromBytes(record.toByteArray()),
                -45 - (macBytes[5] & 0x0F), SystemClock.elapsedRealtimeNanos());
    }

    // ---- the radio range: which devices hear the air, and the replies on their way ----

    private static final List<BeaconDevice> IN_RANGE = new CopyOnWriteArrayList<>();
    private static final Set<AdvertiseCallback> HEARD = Collections.newSetFromMap(new WeakHashMap<>());
    private static final List<Object[]> PENDING = new ArrayList<>();
    private static Thread air;

    /**
     * Puts the devices in range of the phone, whose Bluetooth is on and whose user let the app scan
     * (location). Every 20 ms the main looper takes the new advertisements to them and hands the
     * replies to the running scans, as Android calls scan callbacks on the main thread.
     */
    public static synchronized void start(Context app, BeaconDevice... devices) {
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        Shadows.shadowOf(adapter).setEnabled(true);
        Shadows.shadowOf((android.app.Application) app.getApplicationContext())
                .grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION,
                        android.Manifest.permission.ACCESS_FINE_LOCATION);
        IN_RANGE.addAll(Arrays.asList(devices));
        if (air != null) return;
        Handler main = new Handler(Looper.getMainLooper());
        boolean[] queued = {false};
        air = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                synchronized (queued) {
                    if (!queued[0]) {
                        queued[0] = true;
                        main.post(() -> {
                            synchronized (queued) {
                                queued[0] = false;
                            }
                            tick(adapter);
                        });
                    }
                }
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "beacon-air");
        air.setDaemon(true);
        air.start();
    }

    /** Takes every device out of range. */
    public static synchronized void stop() {
        if (air != null) air.interrupt();
        air = null;
        IN_RANGE.clear();
        synchronized (PENDING) {
            PENDING.clear();
        }
    }

    private static void tick(BluetoothAdapter adapter) {
        ShadowLeAdvertiser advertiser = Shadow.extract(adapter.getBluetoothLeAdvertiser());
        List<ShadowLeAdvertiser.Advertisement> onAir = advertiser.onAir();
        synchronized (PENDING) {
            for (ShadowLeAdvertiser.Advertisement a : onAir) {
                if (!HEARD.add(a.callback)) continue;
                byte[] frame = frame(a.data.getServiceUuids());
                for (BeaconDevice device : IN_RANGE) {
                    byte[] reply = device.hear(frame);
                    if (reply != null) PENDING.add(new Object[] {a.callback, device.scanResult(adapter, reply)});
                }
            }
            // A reply goes to the scans running now; while none runs, it waits as long as its request is on the air.
            PENDING.removeIf(p -> onAir.stream().noneMatch(a -> a.callback == p[0]));
            BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            if (PENDING.isEmpty() || scanner == null) return;
            ShadowBluetoothLeScanner shadow = Shadow.extract(scanner);
            List<ScanCallback> scans = new ArrayList<>(shadow.getScanCallbacks());
            if (scans.isEmpty()) return;
            for (Object[] p : PENDING) {
                for (ScanCallback scan : scans) scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, (ScanResult) p[1]);
            }
            PENDING.clear();
        }
    }

    /** The bytes behind a list of 16-bit service UUIDs, each low byte first. */
    public static byte[] frame(List<ParcelUuid> uuids) {
        if (uuids == null) return new byte[0];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (ParcelUuid uuid : uuids) out.writeBytes(le((int) (uuid.getUuid().getMostSignificantBits() >>> 32), 2));
        return out.toByteArray();
    }

    private static int u16(byte high, byte low) {
        return (high & 0xFF) << 8 | (low & 0xFF);
    }

    private static byte[] le(int value, int length) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) bytes[i] = (byte) (value >> (8 * i));
        return bytes;
    }

    private static byte[] reversed(byte[] bytes) {
        byte[] out = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) out[i] = bytes[bytes.length - 1 - i];
        return out;
    }

    private static byte[] hex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) out.append(String.format("%02X", b));
        return out.toString();
    }
}
