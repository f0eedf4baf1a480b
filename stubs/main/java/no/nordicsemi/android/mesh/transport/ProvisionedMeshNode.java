// Stand-in for the nRF Mesh library (not served): a provisioned node: UUID, addresses, keys,
// identifiers and elements.
package no.nordicsemi.android.mesh.transport;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import no.nordicsemi.android.mesh.Features;
import no.nordicsemi.android.mesh.NodeKey;

public class ProvisionedMeshNode {
    private String uuid, meshUuid;
    private int unicastAddress, sequenceNumber, security, productIdentifier, versionIdentifier, crpl;
    private Integer companyIdentifier;
    private byte[] deviceKey;
    private long timeStamp;
    private Features nodeFeatures;
    private List<NodeKey> addedNetKeys = new ArrayList<>(), addedAppKeys = new ArrayList<>();
    private final Map<Integer, Element> elements = new ConcurrentSkipListMap<>();

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setMeshUuid(String meshUuid) {
        this.meshUuid = meshUuid;
    }

    public int getUnicastAddress() {
        return unicastAddress;
    }

    public void setUnicastAddress(int unicastAddress) {
        this.unicastAddress = unicastAddress;
    }

    public int getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    /** 1 when provisioned with OOB authentication, else 0. */
    public int getSecurity() {
        return security;
    }

    public void setSecurity(int security) {
        this.security = security;
    }

    /**
     * Company identifier, node features and added keys are stored here with no getter in this
     * stub. The library's ProvisionedMeshNode also returns them, for example through
     * getCompanyIdentifier and getAddedAppKeys.
     */
    public void setCompanyIdentifier(Integer companyIdentifier) {
        this.companyIdentifier = companyIdentifier;
    }

    public void setProductIdentifier(int productIdentifier) {
        this.productIdentifier = productIdentifier;
    }

    public int getVersionIdentifier() {
        return versionIdentifier;
    }

    public void setVersionIdentifier(int versionIdentifier) {
        this.versionIdentifier = versionIdentifier;
    }

    public void setCrpl(int crpl) {
        this.crpl = crpl;
    }

    public byte[] getDeviceKey() {
        return deviceKey;
    }

    public void setDeviceKey(byte[] deviceKey) {
        this.deviceKey = deviceKey;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public void setNodeFeatures(Features features) {
        this.nodeFeatures = features;
    }

    public void setAddedNetKeys(List<NodeKey> addedNetKeys) {
        this.addedNetKeys = addedNetKeys;
    }

    public void setAddedAppKeys(List<NodeKey> addedAppKeys) {
        this.addedAppKeys = addedAppKeys;
    }

    /** Elements by address, in address order. */
    public Map<Integer, Element> getElements() {
        return elements;
    }

    /** The position of the element with this address, or -1. */
    public int getElementIndexByAddress(int address) {
        int index = 0;
        for (int a : elements.keySet()) {
            if (a == address) return index;
            index++;
        }
        return -1;
    }
}
