// Stand-in for the nRF Mesh library (not served): Config Composition Data Get, page 0.
package no.nordicsemi.android.mesh.transport;

public class ConfigCompositionDataGet extends MeshMessage {
    public ConfigCompositionDataGet() {
        super(0x8008, new byte[]{0});
    }
}
