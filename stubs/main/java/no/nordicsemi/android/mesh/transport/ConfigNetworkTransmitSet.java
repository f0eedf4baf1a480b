// Stand-in for the nRF Mesh library (not served): Config Network Transmit Set.
package no.nordicsemi.android.mesh.transport;

public class ConfigNetworkTransmitSet extends MeshMessage {
    public ConfigNetworkTransmitSet(int transmitCount, int intervalSteps) {
        super(0x8024, new byte[]{(byte) ((transmitCount - 1) & 7 | intervalSteps << 3)});
    }
}
