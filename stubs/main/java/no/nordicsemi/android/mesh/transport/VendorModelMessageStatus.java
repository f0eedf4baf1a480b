// Stand-in for the nRF Mesh library (not served): a vendor message received from a node.
package no.nordicsemi.android.mesh.transport;

public class VendorModelMessageStatus extends MeshMessage {
    VendorModelMessageStatus(int opCode, byte[] parameters) {
        super(opCode, parameters);
    }

    public byte[] getParameters() {
        return parameters;
    }
}
