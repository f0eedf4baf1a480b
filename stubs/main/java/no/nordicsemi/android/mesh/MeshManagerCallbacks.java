// Stand-in for the nRF Mesh library (not served): the network and PDU callbacks of MeshManagerApi.
package no.nordicsemi.android.mesh;

import no.nordicsemi.android.mesh.provisionerstates.UnprovisionedMeshNode;

public interface MeshManagerCallbacks {
    void onNetworkLoaded(MeshNetwork meshNetwork);

    void sendProvisioningPdu(UnprovisionedMeshNode meshNode, byte[] pdu);

    /** uuid is the destination node's, or "" for a group, the proxy or an unknown address. */
    void onMeshPduCreated(String uuid, byte[] pdu);

    int getMtu(String uuid);

    void ivIndexChanged(int ivIndex);
}
