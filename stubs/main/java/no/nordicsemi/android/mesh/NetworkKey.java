// Stand-in for the nRF Mesh library (not served): a network key.
package no.nordicsemi.android.mesh;

public class NetworkKey extends MeshKey {
    NetworkKey(int keyIndex, byte[] key) {
        super(keyIndex, key);
    }
}
