// Stand-in for the nRF Mesh library (not served): a beacon read from an advertisement.
package no.nordicsemi.android.mesh;

public abstract class MeshBeacon {
}
