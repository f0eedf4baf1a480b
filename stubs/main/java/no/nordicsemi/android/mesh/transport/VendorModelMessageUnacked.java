// Stand-in for the nRF Mesh library (not served): an unacknowledged vendor message. With no
// cryptography here, the application key and model id go into no PDU.
package no.nordicsemi.android.mesh.transport;

import no.nordicsemi.android.mesh.ApplicationKey;

public class VendorModelMessageUnacked extends MeshMessage {
    final int companyIdentifier;

    public VendorModelMessageUnacked(ApplicationKey appKey, int modelId, int companyIdentifier, int opCode, byte[] parameters) {
        super(opCode, parameters);
        this.companyIdentifier = companyIdentifier;
    }
}
