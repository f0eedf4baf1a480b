/*
 * Stand-in for the BLE library cn.com.heaton.blelibrary (not served by any registry): CRC-16/CCITT
 * (polynomial 0x1021, initial 0xFFFF, not reflected, as the project's own gnblelib CRC16 computes it).
 */
package cn.com.heaton.blelibrary.ble.utils;

public class CrcUtils {
    public static class CRC16 {
        public static int CRC16_CCITT(byte[] data, int offset, int length) {
            int crc = 0xFFFF;
            for (int i = offset; i < offset + length; i++) {
                crc ^= (data[i] & 0xFF) << 8;
                for (int bit = 0; bit < 8; bit++) {
                    crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
                }
            }
            return crc & 0xFFFF;
        }
    }
}
