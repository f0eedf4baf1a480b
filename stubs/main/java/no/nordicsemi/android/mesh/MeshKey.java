// Stand-in for the nRF Mesh library (not served): a network or application key and its index.
package no.nordicsemi.android.mesh;

public abstract class MeshKey {
    final int keyIndex;
    private byte[] key;

    MeshKey(int keyIndex, byte[] key) {
        this.keyIndex = keyIndex;
        this.key = key;
    }

    public int getKeyIndex() {
        return keyIndex;
    }

    public byte[] getKey() {
        return key;
    }

    public void setKey(byte[] key) {
        this.key = key;
    }
}
