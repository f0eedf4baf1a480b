/*
 * Computes a 16-bit CRC over a byte array starting from 0xFFFF, using a byte-wise shift-and-XOR
 * form. The result is formatted as four uppercase hex digits with the low byte first.
 */
package cn.com.dravavia.gnblelib.utils;

public class CRC16 {

    // CRC-16/CCITT 逐字节计算，初始值 0xFFFF
    private static int calcCrc16(byte[] content) {
        int crc = 0xFFFF;
        for (int i = 0; i < content.length; i++)
        {
            // Swaps the two bytes of crc and then XORs in the input byte as an unsigned value; &
            // binds tighter than ^, so the masks apply before the XOR.
            crc = ((crc<<8) | (crc>>>8)) & 0xffff ^ (int) content[i] & 0xff;
            crc ^= ((crc & 0xff) >> 4);
            crc ^= (crc << 12) & 0xffff & 0xffff;
            crc ^= ((crc & 0xff) << 5) & 0xffff & 0xffff;
        }
        return crc & 0xffff;
    }

    // 返回低字节在前的hex字符串
    public static String getCalcCrc(byte[] content){
        int crc = calcCrc16(content);
        String strCrc = String.format("%02X%02X",
                (0xff00 & crc) >> 8,
                0x00ff & crc);
        // Swaps the two byte pairs of the string: a crc of 0x1234 formats as "1234" and is
        // returned as "3412".
        return String.format("%s%s", strCrc.substring(2, 4), strCrc.substring(0, 2));
    }
}
