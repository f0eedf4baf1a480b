// Stand-in for the nRF Mesh library (not served): an application key and the network key it is bound to.
package no.nordicsemi.android.mesh;

public class ApplicationKey extends MeshKey {
    private int boundNetKeyIndex;

    ApplicationKey(int keyIndex, byte[] key) {
        super(keyIndex, key);
    }

    public int getBoundNetKeyIndex() {
        return boundNetKeyIndex;
    }

    public void setBoundNetKeyIndex(int boundNetKeyIndex) {
        this.boundNetKeyIndex = boundNetKeyIndex;
    }
}
