// Stand-in for the nRF Mesh library (not served): Config AppKey Status (status code, key indexes).
package no.nordicsemi.android.mesh.transport;

public class ConfigAppKeyStatus extends MeshMessage {
    ConfigAppKeyStatus(byte[] parameters) {
        super(0x8003, parameters);
    }

    public boolean isSuccessful() {
        return parameters[0] == 0;
    }
}
