// Stand-in for a mesh node of the mesh SDK (com/dravavia/mesh, qk/sdk/mesh; a device can't be had),
// speaking the PDU format of the mesh library stand-in (stubs/main/.../mesh/MeshManagerApi.java).
// Unprovisioned it advertises service data 0x1827 (UUID starting with the company id 0x0712, low
// byte first, its MAC low byte first in bytes 7-12, and OOB), provisioned 0x1828 (0x00 and the network ID), and
// beside it the maker's entry (manufacturer 0x0712: mesh type, reset flag, pid, MAC; a vendor code if it has one). It is reached through
// Robolectric's Bluetooth shadows: a GATT connection finds the provisioning or proxy service, the
// app writes PDUs to its Data In characteristic and gets the replies as Data Out notifications. It
// runs provisioning with its static OOB value (the confirmations computed as the library does),
// keeps its unicast address, keys, attribute values, group subscriptions, scenes, rules and scene
// switch keys, and as
// a proxy relays each network PDU to every node in range that it is addressed to (unicast, group,
// 0xFFFF). Vendor messages (tid, then 2-byte attribute types low byte first, each with its value
// for a set): 0x10 get and 0x11 set are answered with 0x13 (tid, each attribute with the value it
// now holds; a single-fire switch's set carries the sender's address before the value and the tid
// after it), 0x12 is done as 0x11 without an answer; the service adjustBrightness (0x0110) with the
// brightness it leads to; queries (0x10 of 260F versions, 2F0F user config) are answered from its
// state, scene and rule frames with their status (sceneOrRule), other config frames (attribute
// types 0x0Fxx) with their data as received. It hears what the app writes a radio round trip
// (30 ms) later.
// start(...) puts nodes in radio range; scans get their advertisements every 100 ms. As the phone's
// stack does, GATT links to nodes are listed in BluetoothManager's connected devices and a link's
// end is broadcast (ACL_DISCONNECTED).
package com.dravavia.stubs.mesh;

import com.dravavia.stubs.Air;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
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
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import com.dravavia.stubs.server.MeshRoutes;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowBluetoothManager;

public final class MeshNode {
    public static final int COMPANY = 0x0712;
    private static final UUID PROVISIONING = uuid16(0x1827), PROXY = uuid16(0x1828),
            PROVISIONING_IN = uuid16(0x2ADB), PROVISIONING_OUT = uuid16(0x2ADC), PROXY_IN = uuid16(0x2ADD),
            PROXY_OUT = uuid16(0x2ADE), CCCD = uuid16(0x2902);

    /** The attributes of the stand-in product (type: value length) and the schema the cloud publishes for them. */
    public static final Map<Integer, Integer> ATTRIBUTES = Map.of(0x0100, 1, 0x0101, 2, 0x0102, 1);
    /** The product's service adjustBrightness (attribute type 0x0110): a signed 2-byte delta in, the brightness it leads to out. */
    public static final int ADJUST_BRIGHTNESS = 0x0110;
    public static final String SCHEMA = "{\"sendPropertie\":{"
            + "\"switch\":{\"attrType\":\"256\",\"elementId\":\"0\",\"type\":\"bool\",\"valueLength\":1},"
            + "\"brightness\":{\"attrType\":\"257\",\"elementId\":\"0\",\"type\":\"int\",\"valueLength\":2},"
            + "\"Position\":{\"attrType\":\"258\",\"elementId\":\"0\",\"type\":\"int\",\"valueLength\":1}},"
            + "\"receivePropertie\":{"
            + "\"256-0\":{\"type\":\"bool\",\"valueType\":\"int\",\"valueLength\":1,\"identifier\":{\"switch\":\"switch\"}},"
            + "\"257-0\":{\"type\":\"int\",\"valueType\":\"int\",\"valueLength\":2,\"identifier\":{\"brightness\":\"brightness\"}},"
            + "\"258-0\":{\"type\":\"int\",\"valueType\":\"int\",\"valueLength\":1,\"identifier\":{\"Position\":\"Position\"}},"
            + "\"272-0\":{\"type\":\"Services\",\"identifier\":{\"adjustBrightness\":\"adjustBrightness\"}}},"
            + "\"services\":{\"adjustBrightness\":{\"elementId\":\"0\",\"attrType\":\"272\",\"valueLength\":\"2\","
            + "\"inputData\":[{\"identifier\":\"delta\",\"valueType\":\"int\",\"valueLength\":2}],"
            + "\"outputData\":[{\"identifier\":\"brightness\",\"valueLength\":2,\"dataType\":{\"type\":\"int\"}}]}}}";

    public final String mac;
    public final String dn;
    public final int pid;
    public final int elements;
    /** The vendor code it advertises beside its pid (digits), or null. */
    public volatile String vCode;
    /** The factory's static OOB value (16 bytes, hex): the cloud knows it too. */
    public final String staticOob;
    private final byte[] deviceUuid = new byte[16];
    /** Attribute values by type (e.g. 0x0100), and each attribute's value length. */
    private final Map<Integer, byte[]> attributes = new LinkedHashMap<>();
    private final Map<Integer, Integer> lengths;
    /** Group addresses each element subscribes to. */
    public final Set<Integer> groups = new HashSet<>();
    public volatile byte[] netKey, appKey, deviceKey;
    public volatile int unicastAddress = -1, ivIndex, seq;
    /** Its firmware (version type 0) and hardware (type 1) versions, packed as the app's VersionUtils reads them. */
    public volatile int firmware = 1 << 25 | 2 << 18 | 4, hardware = 1 << 25;
    private ProvisioningSession session;

    /** @param lengths the value length of each attribute type the node holds (0 when it has none yet) */
    public MeshNode(String mac, int pid, int elements, Map<Integer, Integer> lengths) {
        this.mac = mac;
        this.dn = mac.replace(":", "").toUpperCase(Locale.ROOT);
        this.pid = pid;
        this.elements = elements;
        this.lengths = lengths;
        Random factory = new Random(dn.hashCode());
        factory.nextBytes(deviceUuid);
        deviceUuid[0] = (byte) COMPANY;
        deviceUuid[1] = (byte) (COMPANY >> 8);
        for (int i = 0; i < 6; i++) deviceUuid[7 + i] = (byte) Integer.parseInt(dn.substring(10 - 2 * i, 12 - 2 * i), 16);
        byte[] oob = new byte[16];
        factory.nextBytes(oob);
        staticOob = hex(oob);
        for (Map.Entry<Integer, Integer> e : lengths.entrySet()) attributes.put(e.getKey(), new byte[e.getValue()]);
    }

    public boolean isProvisioned() {
        return unicastAddress >= 0;
    }

    public synchronized byte[] attribute(int type) {
        return attributes.get(type);
    }

    // ---- provisioning (PDU type 3) ----

    private static final class ProvisioningSession {
        final ByteArrayOutputStream inputs = new ByteArrayOutputStream();
        final byte[] random = new byte[16];
        byte[] provisionerConfirmation;
    }

    private synchronized List<byte[]> provisioning(byte[] pdu) throws Exception {
        List<byte[]> out = new ArrayList<>();
        byte[] params = Arrays.copyOfRange(pdu, 1, pdu.length);
        if (pdu[0] == 0x00) session = new ProvisioningSession();
        if (session == null) return out;
        if (pdu[0] <= 0x03) session.inputs.write(params);
        switch (pdu[0]) {
            case 0x00: // invite: capabilities (elements, algorithms, key type, static OOB, no output/input OOB)
                byte[] caps = {(byte) elements, 0, 1, 0, 1, 0, 0, 0, 0, 0, 0};
                session.inputs.write(caps);
                out.add(provisioningPdu(0x01, caps));
                break;
            case 0x03: // the provisioner's public key: ours
                byte[] key = new byte[64];
                new Random().nextBytes(key);
                session.inputs.write(key);
                out.add(provisioningPdu(0x03, key));
                break;
            case 0x05:
                session.provisionerConfirmation = params;
                new Random().nextBytes(session.random);
                out.add(provisioningPdu(0x05, MeshRoutes.confirmation(session.inputs.toByteArray(), session.random, hexBytes(staticOob))));
                break;
            case 0x06:
                byte[] expected = MeshRoutes.confirmation(session.inputs.toByteArray(), params, hexBytes(staticOob));
                out.add(Arrays.equals(expected, session.provisionerConfirmation)
                        ? provisioningPdu(0x06, session.random) : provisioningPdu(0x09, new byte[] {0x04}));
                break;
            case 0x07: // net key(16) key index(2) flags(1) IV index(4) unicast(2) device key(16)
                ByteBuffer b = ByteBuffer.wrap(params);
                netKey = new byte[16];
                b.get(netKey);
                b.getShort();
                b.get();
                ivIndex = b.getInt();
                unicastAddress = b.getShort() & 0xFFFF;
                deviceKey = new byte[16];
                b.get(deviceKey);
                session = null;
                out.add(provisioningPdu(0x08, new byte[0]));
                break;
            default:
        }
        return out;
    }

    private static byte[] provisioningPdu(int type, byte[] params) {
        byte[] pdu = new byte[params.length + 1];
        pdu[0] = (byte) type;
        System.arraycopy(params, 0, pdu, 1, params.length);
        return pdu;
    }

    // ---- network PDUs (type 0 and 2): src(2) dst(2) seq(3) opcode parameters ----

    private boolean isFor(int dst) {
        return isProvisioned() && (dst == 0xFFFF || groups.contains(dst)
                || dst >= unicastAddress && dst < unicastAddress + elements);
    }

    /** The reply network PDU, or null. */
    synchronized byte[] network(byte[] pdu) {
        ByteBuffer b = ByteBuffer.wrap(pdu);
        int src = b.getShort() & 0xFFFF, dst = b.getShort() & 0xFFFF;
        if (!isFor(dst)) return null;
        int op = pdu[7] & 0xFF;
        if ((op & 0xC0) == 0xC0) return vendor(src, dst, op & 0x3F, Arrays.copyOfRange(pdu, 10, pdu.length));
        if (op >= 0x80) op = op << 8 | pdu[8] & 0xFF;
        byte[] p = Arrays.copyOfRange(pdu, op > 0xFF ? 9 : 8, pdu.length);
        switch (op) {
            case 0x00: // AppKey Add: indexes(3) key(16)
                appKey = Arrays.copyOfRange(p, 3, 19);
                return reply(src, 0x8003, concat(new byte[] {0}, Arrays.copyOf(p, 3)));
            case 0x8008: // Composition Data Get: page 0 with the config server and our vendor model on each element
                ByteBuffer c = ByteBuffer.allocate(11 + elements * 10).order(java.nio.ByteOrder.LITTLE_ENDIAN);
                c.put((byte) 0).putShort((short) COMPANY).putShort((short) pid).putShort((short) 1).putShort((short) 10).putShort((short) 0x03);
                for (int e = 0; e < elements; e++) c.putShort((short) e).put((byte) 1).put((byte) 1).putShort((short) 0).putShort((short) COMPANY).putShort((short) 0);
                return reply(src, 0x02, Arrays.copyOf(c.array(), c.position()));
            case 0x8012:
                return reply(src, 0x8014, new byte[] {1});
            case 0x8049:
                byte[] status = reply(src, 0x804A, new byte[0]);
                unicastAddress = -1;
                netKey = appKey = deviceKey = null;
                groups.clear();
                return status;
            default:
                return null;
        }
    }

    /** tid, then attributes (type low byte first): 0x10 gets them, 0x11 sets them; both answer 0x13. */
    private byte[] vendor(int src, int dst, int opcode, byte[] p) {
        if (opcode == 0x12) { // unacknowledged set: done as 0x11, no answer
            vendor(src, dst, 0x11, p);
            return null;
        }
        if (opcode != 0x10 && opcode != 0x11 || p.length < 1) return null;
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        answer.write(p[0]);
        for (int i = 1; i + 1 < p.length; ) {
            int type = (p[i] & 0xFF) | (p[i + 1] & 0xFF) << 8;
            answer.write(p, i, 2);
            i += 2;
            Integer length = lengths.get(type);
            byte[] status = length != null ? null : type == ADJUST_BRIGHTNESS && opcode == 0x11
                    ? adjustBrightness(Arrays.copyOfRange(p, i, p.length)) : opcode == 0x10 && i == p.length ? query(type)
                    : sceneOrRule(type, Arrays.copyOfRange(p, i, p.length));
            if (status != null) { // queries, scene and rule frames: answered with their status; the service with its output
                answer.writeBytes(status);
                break;
            }
            if (length == null && type >> 8 == 0x0F) { // config frame: its data runs to the end
                byte[] data = Arrays.copyOfRange(p, i, p.length);
                config(dst, type, data);
                answer.writeBytes(data);
                break;
            }
            if (length == null) break;
            // A single-fire switch's set: the sender's address, the value, then the tid again.
            boolean singleFire = opcode == 0x11 && i + 3 + length <= p.length
                    && ((p[i] & 0xFF) | (p[i + 1] & 0xFF) << 8) == src && p[i + 2 + length] == p[0];
            if (singleFire) i += 2;
            if (opcode == 0x11 && i + length <= p.length) {
                attributes.put(type, Arrays.copyOfRange(p, i, i + length));
                i += length + (singleFire ? 1 : 0);
            }
            answer.writeBytes(attributes.get(type));
        }
        return reply(src, 0xC0 | 0x13, answer.toByteArray());
    }

    /**
     * A query (get 0x10 of a config type alone): 260F its versions (count, then each version type and
     * packed version, low byte first); 2F0F whether it holds a user configuration (groups, scenes,
     * rules, scene switch keys) and a 16-bit check value of it (0 when none). Null for others.
     */
    private byte[] query(int type) {
        if (type == 0x0F26) return ByteBuffer.allocate(11).order(java.nio.ByteOrder.LITTLE_ENDIAN)
                .put((byte) 2).put((byte) 0).putInt(firmware).put((byte) 1).putInt(hardware).array();
        if (type != 0x0F2F) return null;
        boolean exist = !groups.isEmpty() || !scenes.isEmpty() || !rules.isEmpty() || !sceneKeys.isEmpty();
        int check = exist ? java.util.Objects.hash(groups, scenes.keySet(), rules.keySet(), sceneKeys.keySet()) : 0;
        return new byte[] {(byte) (exist ? 1 : 0), (byte) check, (byte) (check >> 8)};
    }

    /** Group subscriptions are kept from the group config frames: element, group address low byte first, ... */
    private void config(int dst, int type, byte[] data) {
        int attr = (type & 0xFF) << 8 | type >> 8; // as the app writes it, e.g. 0x1C0F
        if (attr == 0x320F) {
            setGroups(data);
            return;
        }
        int at = data.length >= 3 ? 1 : 0;
        if (data.length < at + 2) return;
        int group = (data[at] & 0xFF) | (data[at + 1] & 0xFF) << 8;
        if (attr == 0x1C0F) groups.add(group);
        if (attr == 0x1D0F) groups.remove(group);
    }

    /** 320F with the group list (count, then per group its type and role, its address count and addresses low byte first): the node's groups become these. */
    private void setGroups(byte[] data) {
        Set<Integer> listed = new HashSet<>();
        for (int g = 0, i = 1; g < (data[0] & 0xFF) && i + 1 < data.length; g++) {
            int count = data[i + 1] & 0xFF;
            i += 2;
            for (int a = 0; a < count && i + 1 < data.length; a++, i += 2) listed.add((data[i] & 0xFF) | (data[i + 1] & 0xFF) << 8);
        }
        groups.clear();
        groups.addAll(listed);
    }

    // ---- scenes and rules ----

    /** Scenes by id: the attribute values (type: value) a recall applies. */
    public final Map<Integer, Map<Integer, byte[]>> scenes = new LinkedHashMap<>();
    /** Rules by rid. */
    public final Map<Integer, Rule> rules = new LinkedHashMap<>();
    /** Scene switch keys by click count: the scene id, then the key positions. */
    public final Map<Integer, int[]> sceneKeys = new LinkedHashMap<>();

    /** A rule: if the trigger element's attribute has this value, then set each operation's attribute. */
    public static final class Rule {
        public boolean enabled = true;
        public int triggerAddress, triggerAttr;
        public byte[] triggerValue;
        public final List<Operation> operations = new ArrayList<>();
    }

    public static final class Operation {
        public final int address, attr;
        public final byte[] value;

        Operation(int address, int attr, byte[] value) {
            this.address = address;
            this.attr = attr;
            this.value = value;
        }
    }

    /**
     * A scene or rule frame (the 2-byte type as the app writes it, then its data): the status that
     * follows the type in the answer, or null for other frames. 05 rid on/off enables a rule; 100F
     * stores a light scene, 0F2D a scene of attributes, 0F2E deletes one and 0F2F recalls it (scene
     * id, status 0 or 1 for an unknown scene); 2B0F creates, modifies or deletes a rule (operator,
     * rid, status); 2A0F sets a scene switch key (click count, status).
     */
    private byte[] sceneOrRule(int type, byte[] d) {
        if ((type & 0xFF) == 0x05 && type >> 8 != 0x0F) {
            Rule rule = rules.get(type >> 8);
            if (rule != null && d.length > 0) rule.enabled = d[0] != 0;
            return new byte[] {d.length > 0 ? d[0] : 0, (byte) (rule == null || d.length == 0 ? 1 : 0)};
        }
        ByteBuffer b = ByteBuffer.wrap(d).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        try {
            switch ((type & 0xFF) << 8 | type >> 8) {
                case 0x100F: { // id, 00, enable, 01, power switch, interval, mode, gradient, lightness, hue, saturation, brightness(2), temperature(2)
                    Map<Integer, byte[]> values = new LinkedHashMap<>();
                    if (lengths.containsKey(0x0100)) values.put(0x0100, new byte[] {d[4]});
                    if (lengths.containsKey(0x0101)) values.put(0x0101, Arrays.copyOfRange(d, 11, 13));
                    scenes.put(d[0] & 0xFF, values);
                    return new byte[] {d[0], 0};
                }
                case 0x2D0F: { // id(2), then each attribute type(2) and value
                    int id = b.getShort() & 0xFFFF;
                    Map<Integer, byte[]> values = new LinkedHashMap<>();
                    while (b.remaining() >= 2) {
                        int attr = b.getShort() & 0xFFFF;
                        Integer length = lengths.get(attr);
                        if (length == null) return sceneStatus(id, 1);
                        byte[] value = new byte[length];
                        b.get(value);
                        values.put(attr, value);
                    }
                    scenes.put(id, values);
                    return sceneStatus(id, 0);
                }
                case 0x2E0F: {
                    int id = b.getShort() & 0xFFFF;
                    return sceneStatus(id, scenes.remove(id) == null ? 1 : 0);
                }
                case 0x2F0F: {
                    int id = b.getShort() & 0xFFFF;
                    Map<Integer, byte[]> values = scenes.get(id);
                    if (values != null) for (Map.Entry<Integer, byte[]> e : values.entrySet()) attributes.put(e.getKey(), e.getValue().clone());
                    return sceneStatus(id, values == null ? 1 : 0);
                }
                case 0x2B0F:
                    return rule(d);
                case 0x2A0F: { // click count, scene id(2), key count, each key position(2)
                    int click = b.get() & 0xFF;
                    int[] key = new int[1 + (d[3] & 0xFF)];
                    key[0] = b.getShort() & 0xFFFF;
                    b.get();
                    for (int k = 1; k < key.length; k++) key[k] = b.getShort() & 0xFFFF;
                    sceneKeys.put(click, key);
                    return new byte[] {(byte) click, 0};
                }
                default:
                    return null;
            }
        } catch (RuntimeException malformed) { // too short
            return new byte[] {d.length > 0 ? d[0] : 0, 1};
        }
    }

    /** adjustBrightness: the brightness moves by the delta (signed, low byte first), kept within 0..0xFFFF; its new value is the output. */
    private byte[] adjustBrightness(byte[] delta) {
        byte[] b = attributes.get(0x0101);
        if (b == null || delta.length < 2) return null;
        int v = Math.max(0, Math.min(0xFFFF, (b[0] & 0xFF | (b[1] & 0xFF) << 8) + (short) (delta[0] & 0xFF | delta[1] << 8)));
        attributes.put(0x0101, b = new byte[] {(byte) v, (byte) (v >> 8)});
        return b;
    }

    private static byte[] sceneStatus(int id, int status) {
        return new byte[] {(byte) id, (byte) (id >> 8), (byte) status};
    }

    /**
     * Operator (01 create, 04 modify, 02 delete), rid (FF on create: the node picks a free one), then
     * for create and modify a rule count and the rule: length, trigger address(2), logic length,
     * trigger attribute(2), action length, trigger value, operations length, each operation's
     * address(2), attribute(2), value length and value (all low byte first).
     */
    private byte[] rule(byte[] d) {
        int op = d[0] & 0xFF, rid = d[1] & 0xFF;
        if (op == 0x02) return new byte[] {d[0], d[1], (byte) (rules.remove(rid) == null ? 1 : 0)};
        if (op == 0x04 && !rules.containsKey(rid) || op != 0x01 && op != 0x04) return new byte[] {d[0], d[1], 1};
        if (op == 0x01 && rid == 0xFF) for (rid = 1; rules.containsKey(rid); ) rid++;
        ByteBuffer b = ByteBuffer.wrap(d, 4, d.length - 4).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        Rule rule = new Rule();
        rule.triggerAddress = b.getShort() & 0xFFFF;
        b.get();
        rule.triggerAttr = b.getShort() & 0xFFFF;
        // The trigger value's length is the attribute's own (an event trigger 0F13: event id and value).
        Integer n = rule.triggerAttr == 0x0F13 ? Integer.valueOf(2) : lengths.get(rule.triggerAttr);
        if (n == null) return new byte[] {d[0], d[1], 1};
        int action = b.get() & 0xFF, start = b.position();
        rule.triggerValue = Arrays.copyOfRange(d, start, start + n);
        b.position(start + n + 1);
        while (b.position() < start + action) {
            int address = b.getShort() & 0xFFFF, attr = b.getShort() & 0xFFFF;
            byte[] value = new byte[b.get() & 0xFF];
            b.get(value);
            rule.operations.add(new Operation(address, attr, value));
        }
        rules.put(rid, rule);
        return new byte[] {d[0], (byte) rid, 0};
    }

    private byte[] reply(int dst, int opcode, byte[] params) {
        ByteBuffer b = ByteBuffer.allocate(10 + params.length)
                .putShort((short) unicastAddress).putShort((short) dst).put((byte) (seq >> 16)).putShort((short) seq++);
        if ((opcode & 0xC0) == 0xC0 && opcode <= 0xFF) b.put((byte) opcode).put((byte) COMPANY).put((byte) (COMPANY >> 8));
        else if (opcode > 0xFF) b.putShort((short) opcode);
        else b.put((byte) opcode);
        b.put(params);
        return Arrays.copyOf(b.array(), b.position());
    }

    // ---- the radio: advertisements and GATT links ----

    private static final List<MeshNode> IN_RANGE = new CopyOnWriteArrayList<>();
    private static Thread air;
    /** The radio between phone and node: what the app writes reaches the node a round trip's time later. */
    private static final long ROUND_TRIP_MS = 30;
    private static final ScheduledExecutorService RADIO = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread radio = new Thread(r, "mesh-radio");
        radio.setDaemon(true);
        return radio;
    });
    private static Handler main;
    private static BluetoothManager manager;
    private static Context context;
    /** The GATT links the phone holds to nodes. */
    private static final List<BluetoothGatt> LINKS = new CopyOnWriteArrayList<>();

    /** Puts the nodes in range of the phone, whose Bluetooth is on and whose user granted scanning and connecting. */
    public static synchronized void start(Context app, MeshNode... nodes) {
        context = app;
        manager = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager.getAdapter();
        Shadows.shadowOf(adapter).setEnabled(true);
        Shadows.shadowOf((android.app.Application) app.getApplicationContext()).grantPermissions(
                android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.BLUETOOTH_SCAN, android.Manifest.permission.BLUETOOTH_CONNECT);
        main = new Handler(Looper.getMainLooper());
        for (MeshNode node : nodes) {
            IN_RANGE.add(node);
            Shadows.shadowOf(adapter.getRemoteDevice(node.mac)).setGattConnectionInterceptor(gatt -> node.accept(gatt));
        }
        if (air != null) return;
        air = Air.start("mesh-air", 100, () -> {
            advertise(adapter);
            listLinks();
        });
    }

    public static synchronized void stop() {
        if (air != null) air.interrupt();
        air = null;
        IN_RANGE.clear();
        LINKS.clear();
    }

    /**
     * Lists the nodes the phone holds a GATT link to in BluetoothManager's connected devices, as the
     * phone's stack does (Robolectric's GATT shadow doesn't); a link the app closed drops out at the
     * next tick. Only mesh nodes are listed there: no other stand-in lists its links.
     */
    private static void listLinks() {
        ShadowBluetoothManager.reset();
        Set<BluetoothDevice> dropped = new HashSet<>();
        for (BluetoothGatt gatt : LINKS) {
            ShadowBluetoothGatt link = Shadow.extract(gatt);
            if (link.isConnected() && !link.isClosed()) {
                Shadows.shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, gatt.getDevice());
            } else {
                LINKS.remove(gatt);
                dropped.add(gatt.getDevice());
            }
        }
        // The stack tells the app when a device's last link is gone.
        dropped.removeAll(manager.getConnectedDevices(BluetoothProfile.GATT));
        for (BluetoothDevice device : dropped) {
            context.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        }
    }

    private static void advertise(BluetoothAdapter adapter) {
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) return;
        ShadowBluetoothLeScanner shadow = Shadow.extract(scanner);
        List<ScanCallback> scans = new ArrayList<>(shadow.getScanCallbacks());
        for (MeshNode node : IN_RANGE) {
            ScanResult result = node.scanResult(adapter);
            for (ScanCallback scan : scans) scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** Flags, the 16-bit service UUID and its service data, the maker's entry and the vendor code. */
    private ScanResult scanResult(BluetoothAdapter adapter) {
        boolean proxy = isProvisioned() && netKey != null;
        byte[] data;
        if (proxy) {
            data = new byte[9];
            for (int i = 0; i < 8; i++) data[i + 1] = (byte) (netKey[i] ^ netKey[i + 8]);
        } else {
            data = Arrays.copyOf(deviceUuid, 18);
        }
        int service = proxy ? 0x1828 : 0x1827;
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.writeBytes(new byte[] {2, 0x01, 0x06, 3, 0x03, (byte) service, (byte) (service >> 8)});
        record.writeBytes(new byte[] {(byte) (data.length + 3), 0x16, (byte) service, (byte) (service >> 8)});
        record.writeBytes(data);
        // The maker's entry (0x0712): type 0x80 (mesh), flags (mesh 0x80, reset 0x40 until provisioned, else 0x20), pid, MAC
        byte[] maker = ByteBuffer.allocate(12).order(java.nio.ByteOrder.LITTLE_ENDIAN).put((byte) 0x80)
                .put((byte) (isProvisioned() ? 0xA0 : 0xC0)).putInt(pid).array();
        System.arraycopy(deviceUuid, 7, maker, 6, 6);
        record.writeBytes(new byte[] {15, (byte) 0xFF, 0x12, 0x07});
        record.writeBytes(maker);
        if (vCode != null) { // and its vendor code: 0x01, then each digit as a byte
            record.writeBytes(new byte[] {(byte) (vCode.length() + 4), (byte) 0xFF, 0x12, 0x07, 0x01});
            for (char digit : vCode.toCharArray()) record.write(digit - '0');
        }
        return new ScanResult(adapter.getRemoteDevice(mac), ScanRecord.parseFromBytes(record.toByteArray()),
                -50 - (dn.hashCode() & 0x0F), SystemClock.elapsedRealtimeNanos());
    }

    /** A new GATT connection: offers the service of its state, then connects. */
    private void accept(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        boolean proxy = isProvisioned();
        BluetoothGattService service = new BluetoothGattService(proxy ? PROXY : PROVISIONING, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic out = new BluetoothGattCharacteristic(proxy ? PROXY_OUT : PROVISIONING_OUT,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        out.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        Link link = new Link(gatt, out);
        BluetoothGattCharacteristic in = new BluetoothGattCharacteristic(proxy ? PROXY_IN : PROVISIONING_IN,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE) {
            @Override
            public boolean setValue(byte[] value) {
                boolean set = super.setValue(value);
                byte[] pdu = value.clone();
                RADIO.schedule(() -> main.post(() -> link.heard(pdu)), ROUND_TRIP_MS, TimeUnit.MILLISECONDS);
                return set;
            }
        };
        service.addCharacteristic(in);
        service.addCharacteristic(out);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(out);
        main.post(() -> {
            shadow.notifyConnection(mac);
            LINKS.add(gatt);
            listLinks();
        });
    }

    /** One GATT link to this node: reassembles what the app writes and notifies the answers. */
    private final class Link {
        final BluetoothGatt gatt;
        final BluetoothGattCharacteristic out;
        ByteArrayOutputStream parts;

        Link(BluetoothGatt gatt, BluetoothGattCharacteristic out) {
            this.gatt = gatt;
            this.out = out;
        }

        void heard(byte[] pdu) {
            int sar = (pdu[0] & 0xFF) >> 6, type = pdu[0] & 0x3F;
            if (sar < 2) parts = new ByteArrayOutputStream();
            if (parts == null) return;
            parts.write(pdu, 1, pdu.length - 1);
            if (sar == 1 || sar == 2) return;
            byte[] payload = parts.toByteArray();
            parts = null;
            try {
                if (type == 3) {
                    for (byte[] reply : provisioning(payload)) send(3, reply);
                } else if (type == 0 || type == 2) {
                    for (MeshNode node : IN_RANGE) { // this node relays as a proxy
                        byte[] reply = node.network(payload);
                        if (reply != null) send(0, reply);
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        /** Notifies the payload in parts of at most 19 bytes after the header. */
        void send(int type, byte[] payload) {
            ShadowBluetoothGatt shadow = Shadow.extract(gatt);
            int max = 19;
            for (int i = 0; i < payload.length || i == 0; i += max) {
                int sar = payload.length <= max ? 0 : i == 0 ? 1 : i + max >= payload.length ? 3 : 2;
                byte[] pdu = new byte[1 + Math.min(max, payload.length - i)];
                pdu[0] = (byte) (sar << 6 | type);
                System.arraycopy(payload, i, pdu, 1, pdu.length - 1);
                main.post(() -> {
                    if (shadow.isConnected() && shadow.getGattCallback() != null) shadow.getGattCallback().onCharacteristicChanged(gatt, out, pdu);
                });
                if (payload.length == 0) break;
            }
        }
    }

    private static UUID uuid16(int id) {
        return new UUID(0x0000000000001000L | (long) id << 32, 0x800000805F9B34FBL);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    private static byte[] hexBytes(String hex) {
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
