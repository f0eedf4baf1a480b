// Stand-in for the nRF Mesh library (not served): the index of a key that a node holds.
package no.nordicsemi.android.mesh;

public class NodeKey {
    private final int index;

    public NodeKey(int index, boolean updated) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
