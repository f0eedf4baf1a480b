// Stand-in for a BLE LAN gateway of the maker (a device that can't be had), reached through
// GattPeripheral and Robolectric's Bluetooth shadows on the service the BLE SDK names (feb3, write
// fed5, notify fed6). It advertises the maker's device entry (company 0x0712: a VCode entry, then
// type, flags (bit 6: reset, waiting to be added), product id low byte first, MAC reversed) and
// takes the app's packets (msgId, 0xA1, last and current index nibbles, length, up to 16 bytes),
// joins them into frames and, when a frame decrypts with its device secret (AES-128 CBC, zero IV,
// PKCS#7), answers sealed with that secret, otherwise in plain (a link set up without the secret).
// A frame: [SDK type (4 bits) + MAC length (4 bits)], MAC, then a PDU: L, [CDM (2 bits) + data type
// (6 bits)], model code (2 bytes), value (L - 3 bytes).
//   SDK type 0, its own MAC or a sub-device's: a property of that device by model code. With a
//     value it is written; with none it is read. Either way the gateway reports the property's value
//     in a frame of the same form (SDK type 0, the MAC, CDM 0). Models: its properties (the public
//     ones it was made with and those of its TSL, whose model code is the CRC16 of the identifier:
//     CRC-16/CCITT, initial 0xFFFF, low byte first), permitSubDev (6001: the admission status,
//     reported back) and DeleteDev (6005: drops the sub-device whose deviceName 0004 it names,
//     reported back); models it doesn't have get no answer.
//   No MAC, model 0001: clears every sub-device; it answers 0x36, its MAC and the PDU with the
//     number of sub-devices removed.
//   SDK type 3, a sub-device's MAC, data: the data goes to that sub-device, which acknowledges it
//     with the same data; the gateway answers 0x36, the MAC, the data. Unknown sub-devices: no answer.
// Its factory data (name = MAC without colons, secret) is what the cloud stand-in (server/LanRoutes)
// knows.
package com.dravavia.stubs.lan;

import com.dravavia.stubs.lock.GattPeripheral;
import com.dravavia.stubs.server.LockRoutes;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class LanDevice extends GattPeripheral {
    public static final UUID SERVICE = UUID.fromString("0000feb3-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE = UUID.fromString("0000fed5-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY = UUID.fromString("0000fed6-0000-1000-8000-00805f9b34fb");
    public static final int BOOL = 0x05, INT = 0x01, STRUCT = 0x08, BYTE = 0x0A;
    /** Its product's key and TSL (the product config file the cloud serves under that key). */
    public static final String PRODUCT_KEY = "a1LanProduct";
    public static final String TSL = "{\"properties\":[{\"identifier\":\"Brightness\",\"accessMode\":\"rw\",\"dataType\":{\"type\":\"int\"}}]}";

    public final int pid;
    /** The name the cloud knows it by: its MAC without colons. */
    public final String deviceName;
    /** Factory data the cloud holds too: the device secret (16 bytes, hex). */
    public final String secret;
    /** Whether it waits to be added (reset). */
    public volatile boolean reset = true;
    private final byte[] macBytes;
    private int serial;
    /** Model code → data type of its properties. */
    private final Map<String, Integer> types = new ConcurrentHashMap<>();
    private final Map<String, String> initial = new ConcurrentHashMap<>();
    /** Property values (hex) by device name and model code ("dn/model"). */
    public final Map<String, String> values = new ConcurrentHashMap<>();
    /** Its sub-devices' names (MAC without colons). */
    public final List<String> subDevices = new CopyOnWriteArrayList<>();
    /** The admission status permitSubDev last set. */
    public volatile int permit;
    /** Whole frames heard from the app, opened. */
    public final List<byte[]> heard = new CopyOnWriteArrayList<>();

    public LanDevice(String mac, int pid) {
        super(mac, SERVICE, WRITE, NOTIFY);
        this.pid = pid;
        this.deviceName = mac.replace(":", "").toUpperCase(Locale.ROOT);
        this.macBytes = LockRoutes.hex(deviceName);
        byte[] s = new byte[16];
        new java.util.Random(deviceName.hashCode()).nextBytes(s);
        this.secret = LockRoutes.hex(s);
    }

    /** Gives it and its sub-devices a property with a model code and data type, and its first value (hex). */
    public LanDevice property(String modelCode, int type, String value) {
        types.put(modelCode, type);
        initial.put(modelCode, value);
        return this;
    }

    /** A sub-device it was joined with (by MAC). */
    public LanDevice subDevice(String mac) {
        subDevices.add(mac.replace(":", "").toUpperCase(Locale.ROOT));
        return this;
    }

    /** Gives it a property of its TSL (model code: the CRC16 of the identifier). */
    public LanDevice tslProperty(String identifier, int type, String value) {
        return property(crc16(identifier), type, value);
    }

    /** CRC-16/CCITT (polynomial 0x1021, initial 0xFFFF) of the identifier's bytes, low byte first, hex. */
    public static String crc16(String identifier) {
        int crc = 0xFFFF;
        for (byte b : identifier.getBytes(StandardCharsets.UTF_8)) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            crc &= 0xFFFF;
        }
        return String.format("%02X%02X", crc & 0xFF, crc >> 8);
    }

    @Override
    protected byte[] scanRecord() {
        byte[] device = new byte[12];
        device[0] = (byte) 0xB1;
        device[1] = (byte) (reset ? 0x40 : 0x20);
        for (int i = 0; i < 4; i++) device[2 + i] = (byte) (pid >> (8 * i));
        for (int i = 0; i < 6; i++) device[6 + i] = macBytes[5 - i];
        return flagsAnd(manufacturer(0x0712, new byte[] {0x01, 0x02, 0x0A}), manufacturer(0x0712, device));
    }

    @Override
    protected synchronized void onWrite(byte[] packet) {
        byte[] frame = join(packet, 0xA1);
        if (frame == null) return;
        byte[] opened = frame.length % 16 == 0 ? LockRoutes.aes(false, LockRoutes.hex(secret), frame) : null;
        boolean sealed = opened != null;
        heard.add(sealed ? opened : frame);
        hear(sealed ? opened : frame, sealed);
    }

    private void hear(byte[] f, boolean sealed) {
        if (f.length < 1) return;
        int sdk = (f[0] >> 4) & 0x0F, macLength = f[0] & 0x0F, at = 1 + macLength;
        if (f.length < at) return;
        String target = LockRoutes.hex(Arrays.copyOfRange(f, 1, at));
        if (sdk == 3) {
            if (subDevices.contains(target)) reply(sealed, concat(new byte[] {0x36}, Arrays.copyOfRange(f, 1, f.length)));
            return;
        }
        if (f.length < at + 4 || (f[at] & 0xFF) < 3 || at + 1 + (f[at] & 0xFF) > f.length) return;
        String model = LockRoutes.hex(Arrays.copyOfRange(f, at + 2, at + 4));
        byte[] value = Arrays.copyOfRange(f, at + 4, at + 1 + (f[at] & 0xFF));
        if (macLength == 0 && model.equals("0001")) {
            int removed = subDevices.size();
            subDevices.clear();
            reply(sealed, concat(new byte[] {0x36}, macBytes, pdu(0, model, new byte[] {(byte) removed})));
            return;
        }
        String dn = macLength == 0 ? deviceName : target;
        if (!dn.equals(deviceName) && !subDevices.contains(dn)) return;
        if (model.equals("6001") && dn.equals(deviceName)) {
            byte[] status = field(value, "1024");
            if (status != null && status.length > 0) permit = status[0];
            report(sealed, dn, model, STRUCT, pdu(BOOL, "1024", new byte[] {(byte) permit}));
        } else if (model.equals("6005") && dn.equals(deviceName)) {
            byte[] name = field(value, "0004");
            if (name == null || !subDevices.remove(LockRoutes.hex(name))) return;
            report(sealed, dn, model, STRUCT, pdu(BYTE, "0004", name));
        } else if (types.containsKey(model)) {
            if (value.length > 0) values.put(dn + "/" + model, LockRoutes.hex(value));
            report(sealed, dn, model, types.get(model), LockRoutes.hex(values.getOrDefault(dn + "/" + model, initial.get(model))));
        }
    }

    /** The value of the struct's member with that model code, or null. */
    private static byte[] field(byte[] struct, String model) {
        for (int i = 0; i + 4 <= struct.length && i + 1 + (struct[i] & 0xFF) <= struct.length; i += 1 + (struct[i] & 0xFF)) {
            if (LockRoutes.hex(Arrays.copyOfRange(struct, i + 2, i + 4)).equals(model)) {
                return Arrays.copyOfRange(struct, i + 4, i + 1 + (struct[i] & 0xFF));
            }
        }
        return null;
    }

    private static byte[] pdu(int type, String model, byte[] value) {
        return concat(new byte[] {(byte) (value.length + 3), (byte) type}, LockRoutes.hex(model), value);
    }

    private void report(boolean sealed, String dn, String model, int type, byte[] value) {
        byte[] mac = LockRoutes.hex(dn);
        reply(sealed, concat(new byte[] {(byte) mac.length}, mac, pdu(type, model, value)));
    }

    /** Sends one frame to the app in packets (sealed with the secret when the app's frame was). */
    private void reply(boolean sealed, byte[] frame) {
        byte[] message = sealed ? LockRoutes.aes(true, LockRoutes.hex(secret), frame) : frame;
        int msgId = serial = serial % 15 + 1, count = (message.length + 15) / 16;
        for (int i = 0; i < count; i++) {
            byte[] body = Arrays.copyOfRange(message, i * 16, Math.min(message.length, i * 16 + 16));
            notifyApp(concat(new byte[] {(byte) msgId, (byte) 0xA1, (byte) ((count - 1) << 4 | i), (byte) body.length}, body));
        }
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.writeBytes(p);
        return out.toByteArray();
    }
}
