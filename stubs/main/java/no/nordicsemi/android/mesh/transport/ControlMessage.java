// Stand-in for the nRF Mesh library (not served): a transport control message (this stand-in sends none).
package no.nordicsemi.android.mesh.transport;

public abstract class ControlMessage {
}
