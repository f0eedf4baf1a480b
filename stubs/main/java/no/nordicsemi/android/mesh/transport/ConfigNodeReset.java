// Stand-in for the nRF Mesh library (not served): Config Node Reset.
package no.nordicsemi.android.mesh.transport;

public class ConfigNodeReset extends MeshMessage {
    public ConfigNodeReset() {
        super(0x8049, new byte[0]);
    }
}
