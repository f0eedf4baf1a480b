// Stand-in for the nRF Mesh library (not served): the proxy configuration message that adds
// addresses to the proxy's filter.
package no.nordicsemi.android.mesh.transport;

import java.nio.ByteBuffer;
import java.util.List;

import no.nordicsemi.android.mesh.utils.AddressArray;

public class ProxyConfigAddAddressToFilter extends MeshMessage {
    public ProxyConfigAddAddressToFilter(List<AddressArray> addresses) {
        super(0x01, join(addresses));
    }

    private static byte[] join(List<AddressArray> addresses) {
        ByteBuffer b = ByteBuffer.allocate(2 * addresses.size());
        for (AddressArray a : addresses) b.put(a.getAddress());
        return b.array();
    }
}
