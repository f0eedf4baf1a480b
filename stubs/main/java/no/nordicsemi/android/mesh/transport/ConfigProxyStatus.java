// Stand-in for the nRF Mesh library (not served): Config GATT Proxy Status (the proxy state).
package no.nordicsemi.android.mesh.transport;

public class ConfigProxyStatus extends MeshMessage {
    ConfigProxyStatus(byte[] parameters) {
        super(0x8014, parameters);
    }

    public boolean isProxyFeatureEnabled() {
        return parameters[0] == 1;
    }
}
