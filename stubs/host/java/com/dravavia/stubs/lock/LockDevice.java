// Stand-in for a BLE door lock (a device that can't be had), reached through GattPeripheral and
// Robolectric's Bluetooth shadows on the service the lock SDK names (feb3, write fed5, notify fed6).
// It advertises the lock record the lock SDK reads (flags byte at 12: bit 0 reset, bit 1 ready to
// pair; the product id at 13..16, low byte first; its 8-byte name at 23..30, low byte first) and
// the maker's device entry (company 0x0712: a VCode entry, then type, flags, product id low byte
// first, MAC) that the common BLE scan reads. It takes the app's 16-byte packets (a 4-byte header:
// direction and message id nibbles, 0xA0, last and current index nibbles, length) and joins them
// into frames (A9, length, from, to, the message sealed with the key of its product key and name,
// checksum, 9A), and answers each command the way the lock protocol expects, with frames of the same
// form in packets marked 0xA2. Adding: 0x01 → 0x02 its name and the name sealed with its secret;
// 0x03 (user, appToken) → 0x04 its name and user, appToken, nonce sealed with its secret; 0x05 (user,
// appToken, the cloud's encryptStr) → it takes tempK from encryptStr, keeps the user and answers 0x06,
// its name and the user sealed with tempK. Connecting: 0x07 → 0x08 a fresh rand, no time sync; 0x09
// (rand sealed with the user's tempK, user, appToken) → 0x0A (the rand, 0: no cloud check). The
// commands carry the rand sealed with tempK (length first): 0x35 unlock, 0x30 volume, 0x34 dual
// authentication → ACK 0x40 (success, command, result; 5 when the rand doesn't match); 0x36 → 0x37
// its state; 0x38 → 0x39 its firmware version; 0x1B (keys) deletes those keys and 0x20 (keys, validity)
// keeps their validity → 0x1C/0x21 (success, result; 5 when it lacks a key). Syncing (the data is the
// cloud's last index sealed with tempK): 0x26 users, 0x3D its log, 0x16 shared users → 0x27/0x3E/0x17 the records after that
// index (number: 2 bytes, time: 4) sealed with tempK, or, once none is newer, ACK 0x40 of the
// answer (users, log). Each unlock adds a record to its log. Its factory data (product key, secret) is what the cloud
// stand-in (server/LockRoutes) knows. AES-128 CBC, zero IV, PKCS#7 padding. Its connections also
// offer its DFU bootloader's service (DfuTarget).
package com.dravavia.stubs.lock;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;
import com.dravavia.stubs.server.LockRoutes;

public class LockDevice extends GattPeripheral {
    public static final UUID SERVICE = UUID.fromString("0000feb3-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE = UUID.fromString("0000fed5-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY = UUID.fromString("0000fed6-0000-1000-8000-00805f9b34fb");

    public final int pid;
    /** The name the lock and the cloud know it by: 8 bytes, hex. */
    public final String deviceName;
    private final byte[] macBytes;
    public volatile boolean paired;
    /** Whole messages heard from the app (the A9 … 9A frames). */
    public final java.util.List<byte[]> heard = new java.util.concurrent.CopyOnWriteArrayList<>();

    public final String productKey;
    /** Factory data the cloud holds too: the device secret (16 bytes, hex). */
    public final String secret;
    private final byte[] localKey;
    private String pendingUser, pendingToken;
    /** The users that added it: user id (hex) → tempK (hex). */
    public final java.util.Map<String, String> users = new java.util.concurrent.ConcurrentHashMap<>();
    private int serial;
    private String sessionUser;
    private byte[] rand;
    /** The lock's state as 0x37 reports it, and how often it opened. */
    public volatile int battery = 87, volume = 2, dualAuth, unlocked;
    public final String firmware = "1.0.3";
    /** Its keys (the user numbers 0x27 lists; each pairing adds the next) and the validity kept for each: all, days, from and to (hour, minute). */
    public final java.util.List<Integer> keys = new java.util.concurrent.CopyOnWriteArrayList<>();
    public final java.util.Map<Integer, byte[]> validity = new java.util.concurrent.ConcurrentHashMap<>();
    private int lastKey;
    /** Its log: {number, time in seconds}. */
    public final java.util.List<int[]> log = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** Its DFU bootloader (legacy Nordic DFU on the same connection). */
    public final DfuTarget dfu;

    @Override
    protected void onAttach(android.bluetooth.BluetoothGatt g, org.robolectric.shadows.ShadowBluetoothGatt shadow) {
        dfu.attach(g, shadow);
    }

    public LockDevice(String mac, int pid, String productKey) {
        super(mac, SERVICE, WRITE, NOTIFY);
        this.dfu = new DfuTarget(mac);
        this.pid = pid;
        this.productKey = productKey;
        this.macBytes = hex(mac.replace(":", ""));
        this.deviceName = String.format("%04X", pid & 0xFFFF) + mac.replace(":", "").substring(0, 12).toUpperCase(Locale.ROOT);
        java.util.Random factory = new java.util.Random(deviceName.hashCode());
        byte[] s = new byte[16];
        factory.nextBytes(s);
        this.secret = LockRoutes.hex(s);
        // The frame key: the product key's first 8 bytes XOR the name, its last 8 XOR the name reversed.
        byte[] pk = productKey.getBytes(java.nio.charset.StandardCharsets.UTF_8), dn = hex(deviceName);
        localKey = new byte[16];
        for (int i = 0; i < 8; i++) {
            localKey[i] = (byte) (pk[i] ^ dn[i]);
            localKey[8 + i] = (byte) (pk[pk.length - 8 + i] ^ dn[7 - i]);
        }
    }

    @Override
    protected byte[] scanRecord() {
        byte[] lock = new byte[24];
        lock[5] = (byte) (paired ? 0x00 : 0x03);
        for (int i = 0; i < 4; i++) lock[6 + i] = (byte) (pid >> (8 * i));
        byte[] name = hex(deviceName.substring(deviceName.length() - 16));
        for (int i = 0; i < 8; i++) lock[16 + i] = name[7 - i];
        byte[] device = new byte[12];
        device[0] = (byte) 0xB1;
        device[1] = (byte) (paired ? 0x20 : 0x40);
        for (int i = 0; i < 4; i++) device[2 + i] = (byte) (pid >> (8 * i));
        for (int i = 0; i < 6; i++) device[6 + i] = macBytes[5 - i];
        return flagsAnd(manufacturer(0x4C4B, lock), manufacturer(0x0712, new byte[] {0x01, 0x02, 0x0A}),
                manufacturer(0x0712, device));
    }

    @Override
    protected synchronized void onWrite(byte[] packet) {
        byte[] frame = join(packet, 0xA0);
        if (frame == null) return;
        heard.add(frame);
        hear(frame);
    }

    /** Hears one whole message of the app: A9, length, from, to, sealed message, checksum, 9A. */
    protected void hear(byte[] frame) {
        if (frame.length < 6 || (frame[0] & 0xFF) != 0xA9 || (frame[frame.length - 1] & 0xFF) != 0x9A) return;
        byte[] plain = LockRoutes.aes(false, localKey, Arrays.copyOfRange(frame, 4, frame.length - 2));
        if (plain == null || plain.length < 4) return;
        int ecode = plain[2] & 0xFF, cmd = plain[3] & 0xFF;
        byte[] data = ecode == 0 && plain.length > 4 ? Arrays.copyOfRange(plain, 5, 5 + (plain[4] & 0xFF))
                : Arrays.copyOfRange(plain, 4, plain.length);
        String name = deviceName;
        switch (cmd) {
            case 0x01:
                reply(0x02, name + LockRoutes.hex(LockRoutes.aes(true, hex(secret), hex(name))));
                break;
            case 0x03: {
                if (data.length < 40) return;
                pendingUser = LockRoutes.hex(Arrays.copyOf(data, 8));
                pendingToken = LockRoutes.hex(Arrays.copyOfRange(data, 8, 40));
                byte[] nonce = new byte[16];
                new java.security.SecureRandom().nextBytes(nonce);
                reply(0x04, name + LockRoutes.hex(LockRoutes.aes(true, hex(secret), hex(pendingUser + pendingToken + LockRoutes.hex(nonce)))));
                break;
            }
            case 0x05: {
                if (data.length < 40 || pendingUser == null) return;
                String user = LockRoutes.hex(Arrays.copyOf(data, 8));
                byte[] sealed = LockRoutes.aes(false, hex(secret), Arrays.copyOfRange(data, 40, data.length));
                if (!user.equals(pendingUser) || !pendingToken.equals(LockRoutes.hex(Arrays.copyOfRange(data, 8, 40)))
                        || sealed == null || sealed.length != 24 || !user.equals(LockRoutes.hex(Arrays.copyOfRange(sealed, 16, 24)))) {
                    reply(0x40, "01050B");
                    return;
                }
                String tempK = LockRoutes.hex(Arrays.copyOf(sealed, 16));
                users.put(user, tempK);
                keys.add(++lastKey);
                paired = true;
                reply(0x06, LockRoutes.hex(LockRoutes.aes(true, hex(tempK), hex(name + user))));
                break;
            }
            case 0x07:
                rand = new byte[4];
                new java.security.SecureRandom().nextBytes(rand);
                sessionUser = null;
                reply(0x08, LockRoutes.hex(rand) + "00");
                break;
            case 0x09: {
                if (data.length < 24 || rand == null) return;
                String user = LockRoutes.hex(Arrays.copyOfRange(data, 16, 24));
                String tempK = users.get(user);
                if (tempK == null || !Arrays.equals(LockRoutes.aes(true, hex(tempK), rand), Arrays.copyOf(data, 16))) {
                    reply(0x40, "010906");
                    return;
                }
                sessionUser = user;
                reply(0x0A, LockRoutes.hex(rand) + "00");
                break;
            }
            case 0x26:
            case 0x3D:
            case 0x16: {
                String tempK = sessionUser == null ? null : users.get(sessionUser);
                byte[] index = tempK == null ? null : LockRoutes.aes(false, hex(tempK), data);
                int answer = cmd + 1;
                if (index == null || index.length != 4) {
                    reply(0x40, String.format("01%02X05", answer));
                    return;
                }
                int from = java.nio.ByteBuffer.wrap(index).getInt();
                java.util.List<int[]> records = new java.util.ArrayList<>();
                if (cmd == 0x3D) records.addAll(log);
                if (cmd == 0x26) for (int k : keys) records.add(new int[] {k, 0});
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                for (int[] r : records) {
                    if (r[0] <= from || out.size() >= 60) continue;
                    out.writeBytes(java.nio.ByteBuffer.allocate(6).putShort((short) r[0]).putInt(r[1]).array());
                }
                if (out.size() == 0 && cmd != 0x16) reply(0x40, String.format("00%02X00", answer));
                else reply(answer, LockRoutes.hex(LockRoutes.aes(true, hex(tempK), out.toByteArray())));
                break;
            }
            default: {
                // A command of the session: its data is the rand sealed with the user's tempK, length first.
                byte[] value = sessionUser == null || ecode != 3 ? null : LockRoutes.aes(false, hex(users.get(sessionUser)), data);
                boolean sealed = value != null && value.length > 1 && (value[0] & 0xFF) == value.length - 1;
                boolean fresh = sealed && Arrays.equals(Arrays.copyOfRange(value, 1, value.length), rand);
                if (cmd == 0x36 && fresh) {
                    // unused, status, battery, latch, bolt, volume, hand, torque, auto-lock delay, dual auth, holiday mode, sync
                    reply(0x37, String.format("00%02X%02X0100%02X010205%02X0000", 0, battery, volume, dualAuth));
                } else if (cmd == 0x38 && fresh) {
                    reply(0x39, String.format("%02X", firmware.length()) + LockRoutes.hex(firmware.getBytes(java.nio.charset.StandardCharsets.UTF_8)));
                } else if (cmd == 0x35 || cmd == 0x30 || cmd == 0x34) {
                    boolean ok = cmd == 0x35 ? fresh : sealed;
                    if (ok && cmd == 0x35) {
                        unlocked++;
                        log.add(new int[] {log.size() + 1, (int) (System.currentTimeMillis() / 1000)});
                    }
                    if (ok && cmd == 0x30) volume = value[1];
                    if (ok && cmd == 0x34) dualAuth = value[1];
                    reply(0x40, String.format("%02X%02X%02X", ok ? 0 : 1, cmd, ok ? 0 : 5));
                } else if (cmd == 0x1B || cmd == 0x20) {
                    // 0x1B: the keys to delete; 0x20: their count, the keys, then the validity. Done when it holds every key named.
                    int from = cmd == 0x1B ? 1 : 2, to = !sealed ? -1 : cmd == 0x1B ? value.length : from + (value[1] & 0xFF);
                    boolean ok = sealed && to <= value.length;
                    for (int i = from; ok && i < to; i++) ok = keys.contains(value[i] & 0xFF);
                    for (int i = from; ok && i < to; i++) {
                        if (cmd == 0x1B) keys.remove((Integer) (value[i] & 0xFF));
                        else validity.put(value[i] & 0xFF, Arrays.copyOfRange(value, to, value.length));
                    }
                    reply(cmd + 1, String.format("%02X%02X", ok ? 0 : 1, ok ? 0 : 5));
                }
                break;
            }
        }
    }

    /** Sends one answer: module address 1, data type 1, plain (0), cmd, length, data; sealed and framed. */
    protected void reply(int cmd, String dataHex) {
        byte[] data = hex(dataHex);
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        plain.writeBytes(new byte[] {1, 1, 0, (byte) cmd, (byte) data.length});
        plain.writeBytes(data);
        byte[] sealed = LockRoutes.aes(true, localKey, plain.toByteArray());
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.writeBytes(new byte[] {1, 3});
        body.writeBytes(sealed);
        int length = 1 + body.size(), sum = length;
        for (byte b : body.toByteArray()) sum += b & 0xFF;
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(0xA9);
        frame.write(length);
        frame.writeBytes(body.toByteArray());
        frame.write(sum % 256);
        frame.write(0x9A);
        send(serial = serial % 15 + 1, frame.toByteArray());
    }

    /** Sends one message to the app in the lock's packets (protocol byte 0xA2). */
    protected void send(int msgId, byte[] message) {
        int count = (message.length + 15) / 16;
        for (int i = 0; i < count; i++) {
            byte[] body = Arrays.copyOfRange(message, i * 16, Math.min(message.length, i * 16 + 16));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(msgId);
            out.write(0xA2);
            out.write((count - 1) << 4 | i);
            out.write(body.length);
            out.writeBytes(body);
            notifyApp(out.toByteArray());
        }
    }

    static byte[] hex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }
}
