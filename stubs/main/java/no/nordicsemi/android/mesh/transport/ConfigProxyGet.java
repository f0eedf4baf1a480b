// Stand-in for the nRF Mesh library (not served): Config GATT Proxy Get.
package no.nordicsemi.android.mesh.transport;

public class ConfigProxyGet extends MeshMessage {
    public ConfigProxyGet() {
        super(0x8012, new byte[0]);
    }
}
