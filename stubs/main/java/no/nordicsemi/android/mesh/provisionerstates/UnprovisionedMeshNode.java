// Stand-in for the nRF Mesh library (not served): a device being provisioned.
package no.nordicsemi.android.mesh.provisionerstates;

import java.util.UUID;

public class UnprovisionedMeshNode {
    private final UUID deviceUuid;

    public UnprovisionedMeshNode(UUID deviceUuid) {
        this.deviceUuid = deviceUuid;
    }

    public UUID getDeviceUuid() {
        return deviceUuid;
    }
}
