// Stand-in for the nRF Mesh library (not served): the beacon of a device waiting to be provisioned.
package no.nordicsemi.android.mesh;

import java.util.UUID;

public class UnprovisionedBeacon extends MeshBeacon {
    private final UUID uuid;

    UnprovisionedBeacon(UUID uuid) {
        this.uuid = uuid;
    }

    public UUID getUuid() {
        return uuid;
    }
}
