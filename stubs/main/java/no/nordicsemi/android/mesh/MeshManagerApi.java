/*
 * Stand-in for the nRF Mesh library (no.nordicsemi.android:mesh, served by no registry; the code
 * calls a modified copy of it). It keeps one network in memory, runs provisioning and turns
 * messages into PDUs and back, in a plain format of its own with no mesh cryptography:
 *
 * Proxy PDU (what is written to and read from the proxy or provisioning characteristic): a header
 * byte, SAR in bits 7-6 (0 whole, 1 first, 2 continuation, 3 last part; a PDU longer than
 * getMtu(uuid) goes out in parts) and type in bits 5-0, then the payload:
 * - type 0 (network) and 2 (proxy configuration): src(2) dst(2) seq(3), then the opcode as in mesh
 *   (1 byte; 2 bytes from 0x80; 3 for a vendor message: 0xC0 | opcode, company id low byte first)
 *   and the parameters. Sent: AppKey Add 0x00 (key indexes(3) key(16)), Composition Data Get 0x8008
 *   (page 0), GATT Proxy Get 0x8012, Node Reset 0x8049, vendor messages (tid, data), and the proxy
 *   filter's Add Addresses 0x01 (addresses, high byte first). Read: AppKey Status 0x8003 (status,
 *   indexes), Composition Data Status 0x02, GATT Proxy Status 0x8014 (state), Node Reset Status
 *   0x804A and vendor messages; others go to onUnknownPduReceived.
 * - type 1 (secure network beacon): 0x01 flags networkId(8) ivIndex(4): a higher IV index is taken.
 * - type 3 (provisioning): PDU type and parameters as in mesh: invite 0x00 (attention), capabilities
 *   0x01 (element count, ...), start 0x02, public key 0x03 (64 random bytes), confirmation 0x05,
 *   random 0x06, data 0x07 (in clear: net key(16) key index(2) flags(1) IV index(4) unicast(2)
 *   device key(16)), complete 0x08, failed 0x09 (error code).
 *   Confirmation = the first 16 bytes of SHA-256(inputs + random + auth), the inputs being the
 *   invite, capabilities and start parameters and both public keys, the auth value 16 zero bytes
 *   without OOB. For static OOB the app gets the inputs (generateConfirmationKey), and either sets
 *   the auth value or hands in the confirmation and random that its server computed.
 * A proxy advertises service data 0x1828: 0x00 and the network ID, the two halves of the network
 * key XORed. A device waiting for provisioning advertises service data 0x1827: UUID(16) OOB(2).
 */
package no.nordicsemi.android.mesh;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import no.nordicsemi.android.mesh.provisionerstates.ProvisioningState.States;
import no.nordicsemi.android.mesh.provisionerstates.UnprovisionedMeshNode;
import no.nordicsemi.android.mesh.transport.ConfigCompositionDataStatus;
import no.nordicsemi.android.mesh.transport.MeshMessage;
import no.nordicsemi.android.mesh.transport.ProvisionedMeshNode;
import no.nordicsemi.android.mesh.transport.ProxyConfigAddAddressToFilter;
import no.nordicsemi.android.mesh.utils.MeshParserUtils;

public class MeshManagerApi {
    private MeshManagerCallbacks callbacks;
    private MeshProvisioningStatusCallbacks provisioningCallbacks;
    private MeshStatusCallbacks statusCallbacks;
    private MeshNetwork network;
    /** Provisioning handlers by device UUID in upper case. */
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    /** Parts received so far, by connection (device UUID, or "" for the proxy). */
    private final Map<String, ByteArrayOutputStream> parts = new HashMap<>();

    /** One device's provisioning. */
    private static class Session {
        final UnprovisionedMeshNode node;
        final ByteArrayOutputStream inputs = new ByteArrayOutputStream();
        /** Null while the app, not this library, confirms the device. */
        byte[] auth, random, deviceConfirmation, deviceKey;
        int method, unicastAddress, netKeyIndex;

        Session(UnprovisionedMeshNode node) {
            this.node = node;
        }
    }

    public MeshManagerApi(Context context) {
    }

    public void setMeshManagerCallbacks(MeshManagerCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    public void setProvisioningStatusCallbacks(MeshProvisioningStatusCallbacks callbacks) {
        this.provisioningCallbacks = callbacks;
    }

    public void setMeshStatusCallbacks(MeshStatusCallbacks callbacks) {
        this.statusCallbacks = callbacks;
    }

    /** Creates the network on the first call (a provisioner with its node, no keys yet). */
    public void loadMeshNetwork() {
        if (network == null) network = new MeshNetwork();
        callbacks.onNetworkLoaded(network);
    }

    public void resetMeshNetwork() {
        network = null;
        sessions.clear();
        loadMeshNetwork();
    }

    public String generateNetworkId(byte[] networkKey) {
        byte[] id = new byte[8];
        for (int i = 0; i < 8; i++) id[i] = (byte) (networkKey[i] ^ networkKey[i + 8]);
        return MeshParserUtils.bytesToHex(id, false);
    }

    public boolean isAdvertisingWithNetworkIdentity(byte[] serviceData) {
        return serviceData.length == 9 && serviceData[0] == 0;
    }

    public boolean networkIdMatches(String networkId, byte[] serviceData) {
        return networkId.equalsIgnoreCase(MeshParserUtils.bytesToHex(Arrays.copyOfRange(serviceData, 1, 9), false));
    }

    /** The unprovisioned device beacon (0x00, UUID, OOB) from the advertisement's 0x1827 service data, or null. */
    public byte[] getMeshBeaconData(byte[] advertisement) {
        for (int i = 0; i + 3 < advertisement.length && advertisement[i] > 0; i += advertisement[i] + 1)
            if (advertisement[i + 1] == 0x16 && advertisement[i + 2] == 0x27 && advertisement[i + 3] == 0x18) {
                byte[] beacon = Arrays.copyOfRange(advertisement, i + 3, i + 1 + advertisement[i]);
                beacon[0] = 0;
                return beacon;
            }
        return null;
    }

    public MeshBeacon getMeshBeacon(byte[] beaconData) {
        return beaconData.length > 16 && beaconData[0] == 0 ? new UnprovisionedBeacon(uuid(beaconData, 1)) : null;
    }

    public UUID getDeviceUuid(byte[] serviceData) {
        return uuid(serviceData, 0);
    }

    /** Starts provisioning the device: sends the invite. */
    public void identifyNode(UUID uuid, int attentionTimer) {
        Session s = new Session(new UnprovisionedMeshNode(uuid));
        sessions.put(key(uuid.toString()), s);
        state(s, States.PROVISIONING_INVITE, null);
        sendProvisioning(s, 0x00, new byte[]{(byte) attentionTimer});
    }

    public void startProvisioning(UnprovisionedMeshNode node) {
        Session s = session(node);
        s.auth = new byte[16];
        start(s, 0);
    }

    /** Reports PROVISIONING_AUTHENTICATION_STATIC_OOB_WAITING once the public keys are exchanged. */
    public void startProvisioningWithStaticOOB(UnprovisionedMeshNode node) {
        Session s = session(node);
        s.auth = null;
        start(s, 1);
    }

    public String generateConfirmationKey(String uuid) {
        return MeshParserUtils.bytesToHex(sessions.get(key(uuid)).inputs.toByteArray(), false);
    }

    /** The static OOB value (hex); this library then confirms the device itself. */
    public void setProvisioningAuthentication(String uuid, String authentication) {
        Session s = sessions.get(key(uuid));
        s.auth = Arrays.copyOf(MeshParserUtils.toByteArray(authentication), 16);
        confirm(s);
    }

    /** Sends a confirmation and random worked out elsewhere; the app then checks the device's. */
    public void sendProvisioningConfirmation(String uuid, String confirmation, String random) {
        Session s = sessions.get(key(uuid));
        s.random = MeshParserUtils.toByteArray(random);
        sendProvisioning(s, 0x05, MeshParserUtils.toByteArray(confirmation));
    }

    public void sendProvisioningData(UnprovisionedMeshNode node) {
        Session s = session(node);
        NetworkKey netKey = network.getPrimaryNetworkKey();
        IvIndex iv = network.getIvIndex();
        s.netKeyIndex = netKey.getKeyIndex();
        s.deviceKey = MeshNetwork.random(16);
        sendProvisioning(s, 0x07, ByteBuffer.allocate(41).put(netKey.getKey()).putShort((short) s.netKeyIndex)
                .put((byte) (iv.isIvUpdateActive() ? 2 : 0)).putInt(iv.getIvIndex())
                .putShort((short) s.unicastAddress).put(s.deviceKey).array());
    }

    public void removeMeshProvisioningHandler(String uuid) {
        sessions.remove(key(uuid));
    }

    public void clearMeshProvisioningHandler() {
        sessions.clear();
    }

    /** Sends the message to dst from the selected provisioner, with its node's next sequence number. */
    public synchronized void createMeshPdu(int dst, MeshMessage message) {
        Provisioner provisioner = network.getSelectedProvisioner();
        ProvisionedMeshNode self = network.getNode(provisioner.getProvisionerUuid()), node = network.getNode(dst);
        int seq = self == null ? 0 : self.getSequenceNumber();
        if (self != null) self.setSequenceNumber(seq + 1);
        send(node == null ? "" : node.getUuid(), message instanceof ProxyConfigAddAddressToFilter ? 2 : 0,
                message.toPdu(provisioner.address, dst, seq), null);
        statusCallbacks.onMeshMessageProcessed(dst, message);
    }

    /** A PDU (or part of one) that arrived from the device with this UUID, or from the proxy (null). */
    public synchronized void handleNotifications(String uuid, int mtu, byte[] pdu) {
        String connection = uuid == null ? "" : key(uuid);
        int sar = (pdu[0] & 0xFF) >> 6;
        ByteArrayOutputStream buffer = sar < 2 ? new ByteArrayOutputStream() : parts.get(connection);
        if (buffer == null) return;
        buffer.write(pdu, 1, pdu.length - 1);
        if (sar == 1 || sar == 2) {
            parts.put(connection, buffer);
            return;
        }
        parts.remove(connection);
        byte[] payload = buffer.toByteArray();
        switch (pdu[0] & 0x3F) {
            case 0: received(payload); break;
            case 1: beacon(payload); break;
            case 3: Session s = sessions.get(connection);
                if (s != null) provisioning(s, payload);
        }
    }

    /** Every part goes out from createMeshPdu at once, so a finished write needs nothing more. */
    public void handleWriteCallbacks(String uuid, int mtu, byte[] pdu) {
    }

    private void received(byte[] pdu) {
        int src = (pdu[0] & 0xFF) << 8 | pdu[1] & 0xFF;
        MeshMessage message = MeshMessage.parse(pdu);
        ProvisionedMeshNode node = network.getNode(src);
        if (message == null) {
            statusCallbacks.onUnknownPduReceived(src, Arrays.copyOfRange(pdu, 7, pdu.length));
            return;
        }
        if (message instanceof ConfigCompositionDataStatus && node != null) ((ConfigCompositionDataStatus) message).applyTo(node);
        statusCallbacks.onMeshMessageReceived(src, message);
    }

    private void beacon(byte[] beacon) {
        int ivIndex = ByteBuffer.wrap(beacon).getInt(10);
        if (beacon[0] == 1 && ivIndex > network.getIvIndex().getIvIndex()) {
            network.setIvIndex(new IvIndex(ivIndex, (beacon[1] & 2) != 0, Calendar.getInstance()));
            callbacks.ivIndexChanged(ivIndex);
        }
    }

    private void provisioning(Session s, byte[] pdu) {
        byte[] params = Arrays.copyOfRange(pdu, 1, pdu.length);
        if (pdu[0] <= 0x03) s.inputs.write(params, 0, params.length);
        switch (pdu[0]) {
            case 0x01: // capabilities: data[2] is the element count
                state(s, States.PROVISIONING_CAPABILITIES, withHeader(pdu));
                break;
            case 0x03: // the device's public key
                if (s.auth == null) state(s, States.PROVISIONING_AUTHENTICATION_STATIC_OOB_WAITING, null);
                else confirm(s);
                break;
            case 0x05:
                s.deviceConfirmation = params;
                state(s, States.PROVISIONING_CONFIRMATION_RECEIVED, params);
                sendProvisioning(s, 0x06, s.random);
                break;
            case 0x06:
                state(s, States.PROVISIONING_RANDOM_RECEIVED, params);
                if (s.auth == null) break;
                if (Arrays.equals(s.deviceConfirmation, confirmation(s, params, s.auth))) sendProvisioningData(s.node);
                else provisioningCallbacks.onProvisioningFailed(s.node, States.PROVISIONING_FAILED, new byte[]{3, 0x09, 0x04});
                break;
            case 0x08:
                ProvisionedMeshNode node = new ProvisionedMeshNode();
                node.setUuid(key(s.node.getDeviceUuid().toString()));
                node.setMeshUuid(network.meshUuid);
                node.setUnicastAddress(s.unicastAddress);
                node.setDeviceKey(s.deviceKey);
                node.setSecurity(s.method);
                node.setAddedNetKeys(Collections.singletonList(new NodeKey(s.netKeyIndex, false)));
                network.getNodes().add(node);
                provisioningCallbacks.onProvisioningCompleted(node, States.PROVISIONING_COMPLETE, withHeader(pdu));
                break;
            case 0x09:
                provisioningCallbacks.onProvisioningFailed(s.node, States.PROVISIONING_FAILED, withHeader(pdu));
        }
    }

    private void start(Session s, int method) {
        s.method = method;
        s.unicastAddress = network.unicastAddress;
        sendProvisioning(s, 0x02, new byte[]{0, 0, (byte) method, 0, 0});
        sendProvisioning(s, 0x03, MeshNetwork.random(64));
    }

    private void confirm(Session s) {
        s.random = MeshNetwork.random(16);
        sendProvisioning(s, 0x05, confirmation(s, s.random, s.auth));
    }

    /** Invite, start and public key go into the confirmation inputs. */
    private void sendProvisioning(Session s, int type, byte[] params) {
        if (type <= 0x03) s.inputs.write(params, 0, params.length);
        byte[] pdu = new byte[params.length + 1];
        pdu[0] = (byte) type;
        System.arraycopy(params, 0, pdu, 1, params.length);
        send(key(s.node.getDeviceUuid().toString()), 3, pdu, s);
    }

    /** Splits the payload into proxy PDUs of at most getMtu(uuid) bytes. */
    private void send(String uuid, int type, byte[] payload, Session s) {
        int max = callbacks.getMtu(uuid) - 1;
        for (int i = 0; i < payload.length; i += max) {
            int sar = payload.length <= max ? 0 : i == 0 ? 1 : i + max >= payload.length ? 3 : 2;
            byte[] pdu = new byte[1 + Math.min(max, payload.length - i)];
            pdu[0] = (byte) (sar << 6 | type);
            System.arraycopy(payload, i, pdu, 1, pdu.length - 1);
            if (s == null) callbacks.onMeshPduCreated(uuid, pdu);
            else callbacks.sendProvisioningPdu(s.node, pdu);
        }
    }

    private void state(Session s, States state, byte[] data) {
        provisioningCallbacks.onProvisioningStateChanged(s.node, state, data);
    }

    private static byte[] confirmation(Session s, byte[] random, byte[] auth) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(s.inputs.toByteArray());
            digest.update(random);
            return Arrays.copyOf(digest.digest(auth), 16);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private Session session(UnprovisionedMeshNode node) {
        return sessions.get(key(node.getDeviceUuid().toString()));
    }

    private static byte[] withHeader(byte[] pdu) {
        byte[] full = new byte[pdu.length + 1];
        full[0] = 3;
        System.arraycopy(pdu, 0, full, 1, pdu.length);
        return full;
    }

    private static UUID uuid(byte[] bytes, int offset) {
        ByteBuffer b = ByteBuffer.wrap(bytes, offset, 16);
        return new UUID(b.getLong(), b.getLong());
    }

    private static String key(String uuid) {
        return uuid.toUpperCase(Locale.ROOT);
    }
}
