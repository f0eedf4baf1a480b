// Stand-in for the nRF Mesh library (not served): a range of group addresses a provisioner may use.
package no.nordicsemi.android.mesh;

public class AllocatedGroupRange {
    final int low, high;

    public AllocatedGroupRange(int lowAddress, int highAddress) {
        low = lowAddress;
        high = highAddress;
    }
}
