// Stand-in for the nRF Mesh library (not served): Config Node Reset Status.
package no.nordicsemi.android.mesh.transport;

public class ConfigNodeResetStatus extends MeshMessage {
    ConfigNodeResetStatus(byte[] parameters) {
        super(0x804A, parameters);
    }
}
