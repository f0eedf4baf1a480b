// Stand-in for the nRF Mesh library (not served): Config Default TTL Get.
package no.nordicsemi.android.mesh.transport;

public class ConfigDefaultTtlGet extends MeshMessage {
    public ConfigDefaultTtlGet() {
        super(0x800C, new byte[0]);
    }
}
