// Stand-in for the nRF Mesh library (not served): the provisioner this app acts as, its address and
// group ranges.
package no.nordicsemi.android.mesh;

import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import no.nordicsemi.android.mesh.utils.MeshAddress;

public class Provisioner {
    private final String provisionerUuid = UUID.randomUUID().toString().toUpperCase(Locale.ROOT);
    private final String meshUuid;
    final List<AllocatedGroupRange> groupRanges = new CopyOnWriteArrayList<>();
    int address = MeshAddress.DEFAULT_UNICASET_ADDRESS;
    private boolean lastSelected;

    Provisioner(String meshUuid) {
        this.meshUuid = meshUuid;
    }

    public String getProvisionerUuid() {
        return provisionerUuid;
    }

    public String getMeshUuid() {
        return meshUuid;
    }

    public boolean isLastSelected() {
        return lastSelected;
    }

    public void setLastSelected(boolean lastSelected) {
        this.lastSelected = lastSelected;
    }

    public void assignProvisionerAddress(int address) {
        this.address = address;
    }

    /** A range that an allocated range already covers is not added again. */
    public void addRange(AllocatedGroupRange range) {
        for (AllocatedGroupRange r : groupRanges) if (r.low <= range.low && range.high <= r.high) return;
        groupRanges.add(range);
    }
}
