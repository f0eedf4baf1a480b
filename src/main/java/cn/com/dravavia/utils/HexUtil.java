/*
 * Converts between hex strings, byte arrays, ints, longs and text, in both big-endian and
 * little-endian byte order. Uppercase hex comes from bytes2HexStr, byte2HexStr, string2HexStr and
 * randomHexString, while converAddress and getBytes give lowercase digits from
 * Integer.toHexString. The little-endian helpers reverse the big-endian arrays from int2Bytes and
 * long2Bytes with changeBytes. They parse back through hexStr2Bytes into a little-endian
 * ByteBuffer. pkDNCipher joins hex decoding, byte reversal and the eight-byte xor into one
 * sixteen-byte result. The methods are static and share no state.
 */
package cn.com.dravavia.utils;

import cn.com.dravavia.gnblelib.utils.DataUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Random;

/**
 * 16进制工具类
 */
public class HexUtil
{
    private HexUtil()
    {
    }

    public static byte[] hexStr2Bytes(String hexStr)
    {
        if (hexStr.length() < 1)
        {
            return new byte[0];
        }
        // Each output byte takes two characters, so an odd trailing character is dropped; a
        // non-hex character makes parseInt throw NumberFormatException.
        byte[] result = new byte[hexStr.length() / 2];
        for (int i = 0; i < hexStr.length() / 2; i++)
        {
            int high = Integer.parseInt(hexStr.substring(i * 2, i * 2 + 1), 16);
            int low = Integer.parseInt(hexStr.substring(i * 2 + 1, i * 2 + 2), 16);
            // Example: "A1" gives high 10 and low 1, so 10*16+1 = 161, stored as the signed byte
            // -95.
            result[i] = (byte) (high * 16 + low);
        }
        return result;
    }

    /**
     * 字节转换为十六进制字符串，空数组返回null
     */
    public static String bytes2HexStr(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        String s;
        if (bytes == null || bytes.length <= 0) {
            return null;
        } else {
            for (int i = 0; i < bytes.length; i++) {
                // Masking with 0xFF turns a negative byte into 0..255, so -1 becomes "ff" and not
                // "ffffffff".
                int v = bytes[i] & 0xFF;
                s = Integer.toHexString(v);
                // toHexString gives a single digit for values below 16, so 0x0A becomes "a" and is
                // padded to "0a", then "0A" after upper-casing.
                if (s.length() < 2) {
                    sb.append(0);
                }
                sb.append(s);
            }
            return sb.toString().toUpperCase();
        }
    }


    /**
     * 将地址转为两字节、低字节在前的十六进制字符串
     * 例如地址0x1234输出为3412，超过两字节时返回空字符串
     */
    public static String converAddress(int address) {
        // Negative addresses give eight hex digits and values above 0xFFFF give five or more, so
        // both reach the empty-string branch.
        String res = Integer.toHexString(address);
        if (res.length() == 3) {
            res = "0" + res;
        } else if (res.length() == 2) {
            res = "00" + res;
        } else if (res.length() == 1) {
            res = "000" + res;
        }
        if (res.length() == 4) {
            // The two-character halves are swapped, so 0xAB pads to "00ab" and comes out as
            // "ab00".
            return res.substring(2, 4) + res.substring(0, 2);
        } else {
            return "";
        }
    }

    //单字节转两位十六进制字符串
    public static String byte2HexStr(byte b) {
        String stmp = Integer.toHexString(b & 0xFF).toUpperCase();
        if (stmp.length() < 2) {
            stmp = "0" + stmp;
        }
        return stmp;
    }

    /**
     * 16进制字符串转字符串
     */
    public static String hexStr2String(String hexStr) {
        if (hexStr == null || "".equals(hexStr)) {
            return "";
        }
        // Spaces are removed first so that input like "48 69" decodes as "4869" and yields "Hi".
        String strTemp = hexStr.replace(" ", "");
        byte[] baOutputStream = new byte[strTemp.length() / 2];
        for (int i = 0; i < baOutputStream.length; i++) {
            try {
                baOutputStream[i] = (byte) (Integer.parseInt(strTemp.substring(i * 2, i * 2 + 2),
                        16) & 0xFF);
            } catch (Exception e) {
                // A pair that fails to parse is reported and leaves a zero byte in its slot, so
                // decoding goes on with the remaining pairs.
                e.printStackTrace();
            }
        }
        String s;
        try {
            s = new String(baOutputStream, StandardCharsets.UTF_8);
        } catch (Exception e1) {
            e1.printStackTrace();
            return strTemp;
        }
        return s;
    }

    /**
     * 字节数组转置（主要用于 int-bytes-小端序字符串 之间的相互转换）
     */
    private static byte[] changeBytes(byte[] f) {
        // Returns a new array in reverse order and leaves the input unchanged.
        int length = f.length;
        byte[] newarr = new byte[length];
        for (int i = 0; i < length; i++) {
            newarr[i] = f[length - i - 1];
        }
        return newarr;
    }


    /**
     * int 转小端序 字符串
     */
    public static String intToLittleEndianHex(int value) {
        // Example: 0x12345678 becomes 12 34 56 78 big-endian, is reversed to 78 56 34 12, and is
        // returned as "78563412".
        byte[] aa = changeBytes(int2Bytes(value));
        String ss = bytes2HexStr(aa);
        while (ss.length() < 8) {
            ss = "0" + ss;
        }
        return bytes2HexStr(aa);
    }

    /**
     * long 转小端序 字符串
     */
    public static String longToLittleEndianHex(long value){
        // long2Bytes always yields eight bytes, so the hex string already has sixteen characters;
        // 1L gives "0100000000000000".
        byte[] aa = changeBytes(long2Bytes(value));
        String ss = bytes2HexStr(aa);
        while(ss.length() < 16){
            ss = "0" + ss;
        }
        return ss;
    }

    /**
     * 合并多个字节数组
     */
    public static byte[] byteMergerAll(byte[]... datas) {
        int size = 0;
        // The total length is summed first so that the result is allocated once, and the arrays
        // are then copied in argument order.
        for (int index = 0; index < datas.length; index++) {
            size += datas[index].length;
        }
        byte[] result = new byte[size];
        int ptr = 0;
        for (byte[] data : datas) {
            System.arraycopy(data, 0, result, ptr, data.length);
            ptr += data.length;
        }
        return result;
    }

    /**
     * 小端序 字符串转 Int
     */
    public static int littleEndianHex2Int(String value) {
        byte[] bs = hexStr2Bytes(value);
        // Only the first four decoded bytes are read; fewer than four make getInt throw
        // BufferUnderflowException, and "78563412" gives 0x12345678.
        ByteBuffer buf = ByteBuffer.wrap(bs).order(ByteOrder.LITTLE_ENDIAN);
        return buf.getInt();
    }

    /**
     * 小端序 字符串转 Long
     */
    public static Long littleEndianHex2Long(String value) {
        byte[] bs = hexStr2Bytes(value);
        ByteBuffer buf = ByteBuffer.wrap(bs).order(ByteOrder.LITTLE_ENDIAN);
        // The same rule applies with eight bytes: longer input is read only up to its first eight
        // bytes, and shorter input throws.
        return buf.getLong();
    }
    /**
     * int转byte[]数组
     */
    public static byte[] int2Bytes(int iSource) {
        int iLen = 4;
        byte[] bLocalArr = new byte[iLen];
        for (int i = 0; i < iLen; i++) {
            // Shifts run 24, 16, 8, 0, so the most significant byte comes first (big-endian).
            bLocalArr[i] = (byte) (iSource >> 8 * (iLen - i - 1) & 0xFF);
        }
        return bLocalArr;
    }

    /**
     * 前4字节按高字节在前转int
     */
    public static int bytes2Int(byte[] bytes) {
        final int  MASK = 0xff;
        int result = 0;
        for (int i = 0; i < 4; i++) {
            // Shifting before each OR builds the value most significant byte first; the array
            // needs at least four elements.
            result <<= 8;
            result |= bytes[i] & MASK;
        }
        return result;
    }

    /**
     * long转byte[]
     */
    public static byte[] long2Bytes(long num) {
        byte[] byteNum = new byte[8];
        for (int ix = 0; ix < 8; ++ix) {
            // The offset runs 56, 48 and so on down to 0, giving big-endian order.
            int offset = 64 - (ix + 1) * 8;
            byteNum[ix] = (byte) ((num >> offset) & 0xff);
        }
        return byteNum;
    }

    public static long bytes2Long(byte[] byteNum) {
        final  int  MASK = 0x00ff;
        long num = 0;
        for (int ix = 0; ix < 8; ++ix) {
            num <<= 8;
            // Masking stops a negative byte from sign-extending over the bits set by earlier
            // bytes.
            num |= byteNum[ix] & MASK;
        }
        return num;
    }


    /**
     * 字符串转16进制
     * @param strPart String string
     * @return String 转换后的Hex String
     */
    public static String string2HexStr(String strPart) {
        if (strPart == null || "".equals(strPart)) {
            return "";
        }
        String hexString = "0123456789ABCDEF";
        // 将string 转成 hex
        StringBuilder sb = new StringBuilder("");
        // getBytes() uses the platform default charset, so non-ASCII text may encode differently
        // across systems; "A" gives "41".
        byte[] bs = strPart.getBytes();
        int bit;
        for (int i = 0; i < bs.length; i++) {
            bit = (bs[i] & 0x0f0) >> 4;
            sb.append(hexString.charAt(bit));
            bit = bs[i] & 0x0f;
            sb.append(hexString.charAt(bit));
        }
        return sb.toString().trim();
    }

    public static String randomHexString(int len) {
        StringBuffer r = new StringBuffer();
        for (int i = 0; i < len; i++) {
            // Each character is a random value from 0 to 15; a length of 0 returns an empty
            // string.
            r.append(Integer.toHexString(new Random().nextInt(0x10)));
        }
        return r.toString().toUpperCase();
    }

    public static void main(String[] args) {
        // Demonstrates round trips between hex, bytes and text, and times two random hex strings.
        String hexStr = "AABBCCFEFEDDEEFF";
        byte[] bytes = hexStr2Bytes(hexStr);
        System.out.println("hex string to bytes : " + Arrays.toString(bytes));

        String str = new String(bytes, StandardCharsets.UTF_8);
        System.out.println("bytes to string. str = " + str);

        String str2 = hexStr2String(hexStr);
        System.out.println("hex string to string. str2 = " + str2);

        System.out.println("str.equals(str2) = " + str.equals(str2));

        String hexStr1 = bytes2HexStr(bytes);
        System.out.println("bytes to hex string. hexStr1 = " + hexStr1);

        System.out.println("hexStr.equals(hexStr1) = " + hexStr.equals(hexStr1));
        System.out.println(System.currentTimeMillis());
        System.out.println(randomHexString(4*4));
        System.out.println(System.currentTimeMillis());
        System.out.println(randomHexString(4*16));
        System.out.println(System.currentTimeMillis());
    }


    //使用PK和DN计算加密码
    public static byte[] pkDNCipher(final String pk,final String DN) {
        byte[] ciphertextBytes = null;
        try {
            // pk must encode to at least eight UTF-8 bytes, because its first eight and last eight
            // bytes are copied.
            byte[] pkByte = pk.getBytes("utf-8");
            byte[] pkpre = new byte[8];
            byte[] pksuf = new byte[8];
            System.arraycopy(pkByte, 0, pkpre, 0, 8);
            System.arraycopy(pkByte, pkByte.length-8, pksuf, 0, 8);
            byte[] dnByte = DataUtils.hexString2ByteArray(DN);
            byte[] dnByteRe = new byte[dnByte.length];
            // DN 前后倒换位置
            for (int i = 0; i < dnByte.length; i++) {
                dnByteRe[i] = dnByte[dnByte.length-i-1];
            }
            // The first eight pk bytes are XORed with DN in order and the last eight with DN
            // reversed, so DN must decode to at least eight bytes; any exception is printed and
            // null is returned.
            byte[] ciphertextBytes1 = HexUtil.xor(pkpre, dnByte);
            byte[] ciphertextBytes2 = HexUtil.xor(pksuf, dnByteRe);
            ciphertextBytes = DataUtils.byteMergerAll(ciphertextBytes1,ciphertextBytes2);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ciphertextBytes;
    }


    /**
     * 前8字节异或算法
     */
    public static byte[] xor(byte[] pkByte, byte[] dnByte) {
        // Only indices 0 to 7 are used, so both inputs need at least eight bytes and any longer
        // tail is ignored.
        byte[] a = new byte[8];
        for (int i = 0; i < 8; i++) {
            a[i] = (byte) (pkByte[i] ^ dnByte[i]);
        }
        return a;

    }

    public static String getBytes(String s,int pos) {
        // The number is truncated toward zero, so "26.7" becomes 26, which is "1a" in hex.
        float f =Float.parseFloat(s);
        int i= (int)f;
        String str = Integer.toHexString(i);
        StringBuffer sb = new StringBuffer();
        if (pos ==1){
            if (str.length()==1){
                sb.append("0");
            }
            sb.append(str);
        }else if(pos==2){
            // Lengths 1 to 3 are padded to four characters, so with pos 2 the value 26 gives
            // "001a".
            if (str.length()==1) {
                sb.append("000");
            }else if(str.length()==2){
                sb.append("00");
            }else{
                sb.append("0");
            }
            sb.append(str);
        }else {
            // Other pos values prepend "00" once for each missing character up to five, so "1a"
            // receives three pairs and becomes "0000001a".
            for (int j = 0; j < 5 - str.length();j++) {
                sb.append("00");
            }
            sb.append(str);
        }

        return sb.toString();
    }
    public static byte[] intToByteArray(int value) {
        //用byte数组来组装int类型的变量，然后返回
        byte[] byte_src = new byte[4];
        // The cast keeps only the low eight bits, so the sign extension from shifting right by 24
        // does not affect the stored byte.
        byte_src[0] = (byte) ((value & 0xFF000000) >> 24);
        byte_src[1] = (byte) ((value & 0x00FF0000) >> 16);
        byte_src[2] = (byte) ((value & 0x0000FF00) >> 8);
        byte_src[3] = (byte) ((value & 0x000000FF));
        return byte_src;
    }
    public static byte[] intToByteArrayToSmall(int value) {
        //用byte数组来组装int类型的变量，然后返回
        byte[] byte_src = new byte[4];
        // Little-endian order: 0x01020304 gives bytes 04 03 02 01.
        byte_src[0] = (byte) ((value & 0x000000FF));
        byte_src[1] = (byte) ((value & 0x0000FF00) >> 8);
        byte_src[2] = (byte) ((value & 0x00FF0000) >> 16);
        byte_src[3] = (byte) ((value & 0xFF000000) >> 24);
        return byte_src;
    }
}
