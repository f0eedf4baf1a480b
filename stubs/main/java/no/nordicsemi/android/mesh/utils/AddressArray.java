// Stand-in for the nRF Mesh library (not served): a 16-bit address as two bytes, high first.
package no.nordicsemi.android.mesh.utils;

public class AddressArray {
    private final byte[] address;

    public AddressArray(byte b1, byte b2) {
        address = new byte[]{b1, b2};
    }

    public byte[] getAddress() {
        return address;
    }
}
