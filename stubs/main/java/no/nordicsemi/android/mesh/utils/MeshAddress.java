// Stand-in for the nRF Mesh library (not served): address helpers.
package no.nordicsemi.android.mesh.utils;

import java.util.Locale;

public final class MeshAddress {
    /** The lowest unicast address, the provisioner's until it is given another. */
    public static final int DEFAULT_UNICASET_ADDRESS = 0x0001;

    /** Four hex digits, e.g. C001 (0xC001 with add0x). */
    public static String formatAddress(int address, boolean add0x) {
        return (add0x ? "0x" : "") + String.format(Locale.ROOT, "%04X", address);
    }
}
