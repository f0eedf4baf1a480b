// Stand-in for the nRF Mesh library (not served): Config AppKey Add (key indexes, then the key).
package no.nordicsemi.android.mesh.transport;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import no.nordicsemi.android.mesh.ApplicationKey;
import no.nordicsemi.android.mesh.NetworkKey;

public class ConfigAppKeyAdd extends MeshMessage {
    public ConfigAppKeyAdd(NetworkKey networkKey, ApplicationKey appKey) {
        super(0x00, ByteBuffer.allocate(19).order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) (networkKey.getKeyIndex() | appKey.getKeyIndex() << 12))
                .put((byte) (appKey.getKeyIndex() >> 4)).put(appKey.getKey()).array());
    }
}
