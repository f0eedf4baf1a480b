// Stand-in for the nRF Mesh library (not served): a mesh message, and the plain network PDU codec
// that MeshManagerApi describes.
package no.nordicsemi.android.mesh.transport;

import java.nio.ByteBuffer;
import java.util.Arrays;

public abstract class MeshMessage {
    final int opCode;
    final byte[] parameters;
    private int src, dst;

    MeshMessage(int opCode, byte[] parameters) {
        this.opCode = opCode;
        this.parameters = parameters;
    }

    /** The opcode; for a vendor message, its 6-bit opcode alone. */
    public int getOpCode() {
        return opCode;
    }

    public int getSrc() {
        return src;
    }

    public int getDst() {
        return dst;
    }

    /** src(2) dst(2) seq(3) opcode parameters. */
    public byte[] toPdu(int src, int dst, int seq) {
        this.src = src;
        this.dst = dst;
        ByteBuffer b = ByteBuffer.allocate(10 + parameters.length)
                .putShort((short) src).putShort((short) dst).put((byte) (seq >> 16)).putShort((short) seq);
        if (this instanceof VendorModelMessageUnacked) {
            int cid = ((VendorModelMessageUnacked) this).companyIdentifier;
            b.put((byte) (0xC0 | opCode)).put((byte) cid).put((byte) (cid >> 8));
        } else if (opCode > 0xFF) b.putShort((short) opCode);
        else b.put((byte) opCode);
        b.put(parameters);
        return Arrays.copyOf(b.array(), b.position());
    }

    /** The status message in a network PDU, or null for an opcode that no status here has. */
    public static MeshMessage parse(byte[] pdu) {
        ByteBuffer b = ByteBuffer.wrap(pdu);
        int src = b.getShort() & 0xFFFF, dst = b.getShort() & 0xFFFF;
        int op = b.get(7) & 0xFF;
        boolean vendor = (op & 0xC0) == 0xC0;
        if (vendor) op &= 0x3F;
        else if (op >= 0x80) op = op << 8 | b.get(8) & 0xFF;
        byte[] p = Arrays.copyOfRange(pdu, vendor ? 10 : op > 0xFF ? 9 : 8, pdu.length);
        MeshMessage m = vendor ? new VendorModelMessageStatus(op, p)
                : op == 0x8003 ? new ConfigAppKeyStatus(p)
                : op == 0x02 ? new ConfigCompositionDataStatus(p)
                : op == 0x8014 ? new ConfigProxyStatus(p)
                : op == 0x804A ? new ConfigNodeResetStatus(p) : null;
        if (m != null) {
            m.src = src;
            m.dst = dst;
        }
        return m;
    }
}
