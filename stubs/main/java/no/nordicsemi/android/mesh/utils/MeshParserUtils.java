// Stand-in for the nRF Mesh library (not served): hex, UUID and byte helpers.
package no.nordicsemi.android.mesh.utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

public final class MeshParserUtils {
    /** Upper-case hex, e.g. 0A1B (0x0A1B with add0x). */
    public static String bytesToHex(byte[] bytes, boolean add0x) {
        StringBuilder s = new StringBuilder(add0x ? "0x" : "");
        for (byte b : bytes) s.append(Character.toUpperCase(Character.forDigit(b >> 4 & 0xF, 16)))
                .append(Character.toUpperCase(Character.forDigit(b & 0xF, 16)));
        return s.toString();
    }

    public static byte[] toByteArray(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }

    /** 32 hex digits without dashes. */
    public static boolean isUuidPattern(String uuid) {
        return uuid.matches("[0-9a-fA-F]{32}");
    }

    /** 32 hex digits as an upper-case 8-4-4-4-12 UUID. */
    public static String formatUuid(String uuid) {
        return uuid.replaceFirst("(.{8})(.{4})(.{4})(.{4})(.{12})", "$1-$2-$3-$4-$5").toUpperCase(Locale.ROOT);
    }

    /** Two bytes, low first. */
    public static int unsignedBytesToInt(byte b0, byte b1) {
        return (b0 & 0xFF) | (b1 & 0xFF) << 8;
    }

    public static int bytesToInt(byte[] bytes, ByteOrder order) {
        return ByteBuffer.wrap(bytes).order(order).getInt();
    }
}
