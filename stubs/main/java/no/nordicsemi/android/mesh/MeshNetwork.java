// Stand-in for the nRF Mesh library (not served): the mesh network kept in memory: provisioners,
// nodes (the provisioner's own node among them), keys, groups and IV index.
package no.nordicsemi.android.mesh;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import no.nordicsemi.android.mesh.transport.ProvisionedMeshNode;
import no.nordicsemi.android.mesh.utils.MeshParserUtils;

public class MeshNetwork {
    final String meshUuid = UUID.randomUUID().toString().toUpperCase(Locale.ROOT);
    private final List<Provisioner> provisioners = new CopyOnWriteArrayList<>();
    private final List<ProvisionedMeshNode> nodes = new CopyOnWriteArrayList<>();
    private final List<NetworkKey> netKeys = new CopyOnWriteArrayList<>();
    private final List<ApplicationKey> appKeys = new CopyOnWriteArrayList<>();
    private final List<Group> groups = new CopyOnWriteArrayList<>();
    private IvIndex ivIndex = new IvIndex(0, false, Calendar.getInstance());
    private NetworkKey currentNetKey;
    /** The address that the next node provisioned gets. */
    int unicastAddress;

    MeshNetwork() {
        Provisioner provisioner = new Provisioner(meshUuid);
        provisioners.add(provisioner);
        ProvisionedMeshNode node = new ProvisionedMeshNode();
        node.setUuid(provisioner.getProvisionerUuid());
        node.setMeshUuid(meshUuid);
        node.setUnicastAddress(provisioner.address);
        nodes.add(node);
    }

    public List<Provisioner> getProvisioners() {
        return provisioners;
    }

    public Provisioner getSelectedProvisioner() {
        for (Provisioner p : provisioners) if (p.isLastSelected()) return p;
        return null;
    }

    public boolean isProvisionerSelected() {
        return getSelectedProvisioner() != null;
    }

    public void selectProvisioner(Provisioner provisioner) {
        for (Provisioner p : provisioners) p.setLastSelected(p == provisioner);
    }

    public Integer getProvisionerAddress() {
        Provisioner p = getSelectedProvisioner();
        return p == null ? null : p.address;
    }

    public List<ProvisionedMeshNode> getNodes() {
        return nodes;
    }

    /** The node that the address belongs to, its unicast address or one of its elements'. */
    public ProvisionedMeshNode getNode(int address) {
        for (ProvisionedMeshNode n : nodes) {
            int first = n.getUnicastAddress();
            if (address >= first && address < first + Math.max(1, n.getElements().size())) return n;
        }
        return null;
    }

    public ProvisionedMeshNode getNode(String uuid) {
        for (ProvisionedMeshNode n : nodes) if (n.getUuid().equalsIgnoreCase(uuid)) return n;
        return null;
    }

    public boolean deleteNode(ProvisionedMeshNode node) {
        return nodes.remove(node);
    }

    /** Each imported node takes the place of any node with its UUID. */
    public void importProvisionedMeshNode(List<ProvisionedMeshNode> newNodes, List<ProvisionedMeshNode> existingNodes) {
        for (List<ProvisionedMeshNode> list : Arrays.asList(newNodes, existingNodes))
            for (ProvisionedMeshNode n : list) {
                ProvisionedMeshNode old = getNode(n.getUuid());
                if (old != null) nodes.remove(old);
                nodes.add(n);
            }
    }

    /** The lowest address from which elementCount addresses in a row are free, or -1. */
    public int nextAvailableUnicastAddress(int elementCount, Provisioner provisioner) {
        for (int a = 1, free = 0; a <= 0x7FFF; a++)
            if ((free = getNode(a) == null ? free + 1 : 0) == elementCount) return a - elementCount + 1;
        return -1;
    }

    /** Keeps the address for the next node provisioned; false when a node already uses it. */
    public boolean assignUnicastAddress(int address) {
        if (getNode(address) != null) return false;
        unicastAddress = address;
        return true;
    }

    public IvIndex getIvIndex() {
        return ivIndex;
    }

    public void setIvIndex(IvIndex ivIndex) {
        this.ivIndex = ivIndex;
    }

    public List<NetworkKey> getNetKeys() {
        return netKeys;
    }

    public List<ApplicationKey> getAppKeys() {
        return appKeys;
    }

    /** A new key with the next free index and a random value; addNetKey adds it. */
    public NetworkKey createNetworkKey() {
        return new NetworkKey(nextIndex(netKeys), random(16));
    }

    public ApplicationKey createAppKey() {
        return new ApplicationKey(nextIndex(appKeys), random(16));
    }

    public void addNetKey(NetworkKey key) {
        netKeys.add(key);
    }

    public void addAppKey(ApplicationKey key) {
        appKeys.add(key);
    }

    public boolean removeNetKey(NetworkKey key) {
        return netKeys.remove(key);
    }

    public boolean removeAppKey(ApplicationKey key) {
        return appKeys.remove(key);
    }

    public boolean isNetKeyExists(byte[] key) {
        for (MeshKey k : netKeys) if (Arrays.equals(k.getKey(), key)) return true;
        return false;
    }

    public boolean isAppKeyExists(byte[] key) {
        for (MeshKey k : appKeys) if (Arrays.equals(k.getKey(), key)) return true;
        return false;
    }

    public ApplicationKey getAppKey(int keyIndex) {
        for (ApplicationKey k : appKeys) if (k.keyIndex == keyIndex) return k;
        return null;
    }

    /** The key set by setCurrentNetworkKey while it stays in the network, else the first key. */
    public NetworkKey getPrimaryNetworkKey() {
        if (currentNetKey != null && netKeys.contains(currentNetKey)) return currentNetKey;
        return netKeys.isEmpty() ? null : netKeys.get(0);
    }

    /** Makes the network key with this hex value the one that provisioning and the proxy use. */
    public void setCurrentNetworkKey(String networkKey) {
        for (NetworkKey k : netKeys)
            if (MeshParserUtils.bytesToHex(k.getKey(), false).equalsIgnoreCase(networkKey)) currentNetKey = k;
    }

    /** Throws IllegalArgumentException for an address outside the provisioner's group ranges. */
    public Group createGroup(Provisioner provisioner, int address, String name) {
        for (AllocatedGroupRange r : provisioner.groupRanges)
            if (address >= r.low && address <= r.high) return new Group(address, name);
        throw new IllegalArgumentException("Group address outside the provisioner's ranges");
    }

    public boolean addGroup(Group group) {
        return getGroup(group.address) == null && groups.add(group);
    }

    public boolean removeGroup(Group group) {
        return groups.remove(group);
    }

    public List<Group> getGroups() {
        return groups;
    }

    public Group getGroup(int address) {
        for (Group g : groups) if (g.address == address) return g;
        return null;
    }

    private static int nextIndex(List<? extends MeshKey> keys) {
        int index = 0;
        for (MeshKey k : keys) index = Math.max(index, k.keyIndex + 1);
        return index;
    }

    static byte[] random(int length) {
        byte[] bytes = new byte[length];
        new SecureRandom().nextBytes(bytes);
        return bytes;
    }
}
