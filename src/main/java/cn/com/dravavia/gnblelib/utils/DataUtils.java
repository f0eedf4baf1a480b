/*
 * Holds static helpers for byte arrays and hex strings, plus readers for fixed offsets in a BLE
 * advertisement scan record. The scan-record readers use product ID bytes at offsets 9 and 10, a
 * type byte at 7, a flags byte at 12, a 4-byte ID at 13 to 16 and a name field at 23 to 30. They
 * build on subByte, reverseByte, getMacString and bytes2HexString. No state is shared; some
 * helpers throw on bad input while others log and return zeros, so the choice of helper decides
 * how a short record fails.
 */
package cn.com.dravavia.gnblelib.utils;

import cn.com.dravavia.utils.log.GNSmartLog;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * <p/>
 * Description: 数据工具类，包含字节操作，硬件状态判断等
 */
public class DataUtils {

    /**
     * 将mac地址字节数组转换成特定字符串格式
     *
     * @param mac
     * @return 大写hex字符串
     */
    public static String getMacString(byte[] mac) {
        // Two uppercase hex digits per byte with no separator: {0x0A, 0xFF} gives "0AFF"; an empty
        // array gives "".
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < mac.length; i++) {
            builder.append(String.format("%02X", mac[i] & 0xFF));
        }
        return builder.toString();
    }


    /**
     * byte数组合并为一个字节数组的方法
     *
     * @param values
     * @return byte[]
     */
    public static byte[] byteMergerAll(byte[]... values) {
        // Sums the lengths first, then copies each array in argument order; a null element throws
        // a NullPointerException.
        int lengthByte = 0;
        for (int i = 0; i < values.length; i++) {
            lengthByte += values[i].length;
        }
        byte[] allByte = new byte[lengthByte];
        int countLength = 0;
        for (int i = 0; i < values.length; i++) {
            byte[] b = values[i];
            System.arraycopy(b, 0, allByte, countLength, b.length);
            countLength += b.length;
        }
        return allByte;
    }

    /**
     * byte转int，高字节在前
     *
     * @param res
     * @return
     */
    public static int byte2Bint(byte[] res) {
        // Reads only the first four bytes, big-endian, and throws if there are fewer: {0x00, 0x00,
        // 0x01, 0x02} gives 258.
        int targets = (res[3] & 0xff) | ((res[2] & 0xff) << 8)
                | ((res[1] & 0xff) << 16) | ((res[0] & 0xff) << 24);
        return targets;
    }

    /**
     * 取sha256的前16个字节
     *
     * @param DATA
     */
    public static byte[] getSHA256Sign(byte[] DATA) {
        // Keeps the first 16 of the 32 digest bytes; null is returned only when SHA-256 is
        // unavailable.
        byte[] shaKey = new byte[16];

        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            sha.update(DATA);
            byte[] sha256 = sha.digest();
            System.arraycopy(sha256, 0, shaKey, 0, shaKey.length);
            return shaKey;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * 硬件是否重置过 0x20
     */
    private static final int DEVICE_BIT = 5;


    /**
     * 获取协议， 门锁 在线状态（是否被重置） 0：未被重置 1：已被重置
     *
     * @param scanRecord
     * @return
     */
    public static int gwIsReset(byte[] scanRecord) {
        // Returns 1 when bit 0x40 of byte 12 is set and 0 otherwise; records shorter than 13 bytes
        // throw.
        String sFlag = String.format("%02x", Byte.valueOf(scanRecord[12]));
        int iFlag = scanRecord[12] & 0x40;

        if (iFlag == 0x40) {
            return 1;
        }
        return 0;
    }

    /**
     * 获取协议， 网关 在线状态（是否被重置）0：已被重置 1：未被重置
     *
     * @param scanRecord
     * @return
     */
    public static int meshIsReset(byte[] scanRecord) {
        // Shift binds tighter than &, so this isolates bit 5 of byte 12. The result is inverted:
        // 0x20 set gives 0, clear gives 1.
        int iResult = scanRecord[12] >> DEVICE_BIT & 0X01;
        if (iResult != 0) {
            iResult = 0;
        } else {
            iResult = 1;
        }
        return iResult;
    }

    /**
     * 获取第0位，设备是否在重置状态 0 未重置 1 在重置状态
     *
     * @return
     */
    public static int isRest(byte flags) {
        // Pads to eight binary digits and reverses them, so charAt(0) is the lowest bit: 0x05
        // gives "00000101", reversed to "10100000", so the result is 1.
        String flagValue = String.format("%8s", Integer.toBinaryString(flags & 0xFF)).replace(' ', '0');
        flagValue = new StringBuffer(flagValue).reverse().toString();
        String result = String.valueOf(flagValue.charAt(0));
        return Integer.parseInt(result);
    }


    /**
     * 网关是否在配网, 0表示 未在配网状态, 1表示配网状态
     *
     * @param flags
     * @return
     */
    public static int isConfigNet(byte flags) {
        String flagValue = String.format("%8s", Integer.toBinaryString(flags & 0xFF)).replace(' ', '0');
        flagValue = new StringBuffer(flagValue).reverse().toString();
        // After the reversal, charAt(1) is bit 1: 0x05 gives 0 and 0x02 gives 1.
        String result = String.valueOf(flagValue.charAt(1));

        return Integer.parseInt(result);
    }


    /**
     * byte[] to int
     * 获取协议第13-16位byte的int值
     */
    public static Integer byteHexString2Int(byte[] scanRecord, boolean ifFilterWhenGws) {
        // When filtering is on and bit 0x40 of byte 12 is set, it returns 0 at once. Otherwise it
        // reads bytes 13 to 16 little-endian: 01 02 03 04 gives "04030201", that is 0x04030201.
        // Values above 0x7FFFFFFF wrap to negative through the int cast, and any exception, such
        // as a short record, is logged and yields 0.
        Integer i = 0;
        try {
            if (ifFilterWhenGws) {
                String sFlag = String.format("%02x", Byte.valueOf(scanRecord[12]));
                int iFlag = scanRecord[12] & 0x40;
                GNSmartLog.d("byteHexString2Int sFlag==", sFlag + "==iFlag ==" + iFlag);
                if (iFlag == 0x40) { //门锁重置过，后四位无id
                    return 0;
                }
            }
            byte[] data = new byte[4];
            data[0] = scanRecord[16];
            data[1] = scanRecord[15];
            data[2] = scanRecord[14];
            data[3] = scanRecord[13];
            String result = bytes2HexString(data);
            i = (int) Long.parseLong(result, 16);
        } catch (Exception e) {
            GNSmartLog.e("byteHexString2Int Exception==", e.toString());
        }
        return i;
    }

    /**
     * Same four bytes read big-endian with no flag check: 01 02 03 04 gives 0x01020304. Exceptions
     * are printed and yield 0.
     */
    public static int byteHexString2Int(byte[] scanRecord) {
        int i = 0;
        try {
            byte[] data = new byte[4];
            data[0] = scanRecord[13];
            data[1] = scanRecord[14];
            data[2] = scanRecord[15];
            data[3] = scanRecord[16];
            String result = bytes2HexString(data);
            i = (int) Long.parseLong(result, 16);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return i;
    }

    /**
     * 从byte数组中取某段的byte数组
     *
     * @param b      原始数据
     * @param off    起始位置位置
     * @param length 需要取出数组长度
     * @return 截取出来的数据
     */
    public static byte[] subByte(byte[] b, int off, int length) {
        // An out-of-range copy is logged, and the zero-filled array of the requested length is
        // returned, because arraycopy changes nothing when its bounds check fails. A negative
        // length still throws, since the array is created outside the try.
        byte[] b1 = new byte[length];
        try {
            System.arraycopy(b, off, b1, 0, length);
        } catch (Exception e) {
            GNSmartLog.e("subByte Exception==", e.toString());
        }
        return b1;
    }

    /**
     * 从byte数组中取某段的byte数组
     *
     * @param b      原始数据
     * @param off    起始位置位置
     * @param length 需要取出数组长度
     * @return 截取出来的数据
     */
    public static byte[] subBytes(byte[] b, int off, int length) {
        // Unlike subByte, bad bounds throw to the caller here.
        byte[] b1 = new byte[length];
        System.arraycopy(b, off, b1, 0, length);
        return b1;
    }

    /**
     * 将二进制数据转换为16进制串
     *
     * @param b
     * @return
     */
    public static String bytes2HexString(byte[] b) {
        // Uppercase with a zero pad for values below 0x10; an empty array gives "".
        String ret = "";
        for (int i = 0; i < b.length; i++) {
            String hex = Integer.toHexString(b[i] & 0xFF);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            ret += hex.toUpperCase();
        }
        return ret;
    }

    /**
     * byte反序
     *
     * @param data
     * @return
     */
    public static byte[] reverseByte(byte[] data) {
        // Reverses in place and returns the same array, so the caller's array is changed.
        int i = 0;
        int j = data.length - 1;
        byte tmp;
        while (j > i) {
            tmp = data[j];
            data[j] = data[i];
            data[i] = tmp;
            j--;
            i++;
        }
        return data;
    }


    /**
     * 判断是否是GN设备
     *
     * @param scanRecord
     * @return
     */
    public static boolean isGNDevice(byte[] scanRecord) {
        // Compares offsets 9 and 10 as hex; a record too short yields "0000" through subByte, so
        // the result is false rather than an exception.
        String productID = DataUtils.bytes2HexString(subByte(scanRecord, 9, 2));
        return (productID.equalsIgnoreCase("1207") || productID.equalsIgnoreCase("A801"));
    }

    public static boolean isGWDevice(byte[] scanRecord) {
        String productID = DataUtils.bytes2HexString(subByte(scanRecord, 9, 2));
        return productID.equalsIgnoreCase("A801");
    }

    /**
     * 判断是否是电子门锁设备
     *
     * @param scanRecord
     * @return
     */
    public static boolean isLockDevice(byte[] scanRecord) {
        String productID = DataUtils.bytes2HexString(subByte(scanRecord, 9, 2));
        // Also requires byte 7 to equal 0x17, and indexing byte 7 throws on records shorter than 8
        // bytes.
        return (productID.equalsIgnoreCase("1207") && scanRecord[7] == 0x17);
    }

    /**
     * 判断是否是网关设备
     *
     * @param scanRecord
     * @return
     */
    public static boolean isMeshDevice(byte[] scanRecord) {
        String productID = DataUtils.bytes2HexString(subByte(scanRecord, 9, 2));
        // Same product ID check as isLockDevice, but with byte 7 equal to 0x0f.
        return (productID.equalsIgnoreCase("1207") && scanRecord[7] == 0x0f);
    }

    /**
     * 获取第23-30位的data反序后转换成的字符串
     *
     * @param scanRecord
     * @return
     */
    public static String getBLEDeviceName(byte[] scanRecord) {
        // subByte returns a fresh array, so the reversal leaves scanRecord untouched; the result
        // is 16 hex characters.
        return DataUtils.getMacString(DataUtils.reverseByte(subByte(scanRecord, 23, 8))).toUpperCase();
    }

    /**
     * 获取第23-30位的data转换成的字符串
     *
     * @param scanRecord
     * @return
     */
    public static String getLockDeviceName(byte[] scanRecord) {
        // Same 8-byte field as getBLEDeviceName but in record order, without the reversal.
        return DataUtils.getMacString(DataUtils.subByte(scanRecord, 23, 8)).toUpperCase();
    }


    /**
     * String 转 byte数组
     *
     * @param hex
     * @return
     */
    public static byte[] hexString2ByteArray(String hex) {
        // Null or empty input gives an empty array. For odd-length input the last character is
        // dropped by the integer division: "0AFF" gives {0x0A, 0xFF}.
        if (hex == null) {
            return new byte[0];
        }
        if (hex.length() == 0) {
            return new byte[0];
        }

        byte[] ret = new byte[hex.length() / 2];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = (byte) (
                    ((byte) (Character.digit(hex.charAt(i * 2), 16) & 0xFF) << 4) | (byte) (Character.digit(hex.charAt(i * 2 + 1), 16) & 0xFF));
        }
        return ret;
    }

    public static String bytes2HexUp(final byte[] byteArray) {
        // Throws on null or empty input, unlike bytes2HexString, which returns "" for an empty
        // array.
        if ((byteArray == null) || (byteArray.length < 1)) {
            throw new IllegalArgumentException("this byteArray must not be null or empty");
        }

        final StringBuilder hexString = new StringBuilder();
        for (int i = 0; i <= byteArray.length - 1; i++) {
            if ((byteArray[i] & 0xFF) < 0x10) {
                hexString.append("0");
            }
            hexString.append(Integer.toHexString(byteArray[i] & 0xFF));
        }
        return hexString.toString().toUpperCase();
    }

    /**
     * @param byteArray
     * @return 小写hex字符串
     */
    public static String byteArray2HexString(final byte[] byteArray) {
        // Same padding as bytes2HexUp, but lowercase: {0x0A} gives "0a".
        if ((byteArray == null) || (byteArray.length < 1)) {
            throw new IllegalArgumentException("this byteArray must not be null or empty");
        }

        final StringBuilder hexString = new StringBuilder();
        for (int i = 0; i <= byteArray.length - 1; i++) {
            if ((byteArray[i] & 0xFF) < 0x10) {
                hexString.append("0");
            }
            hexString.append(Integer.toHexString(byteArray[i] & 0xFF));
        }
        return hexString.toString().toLowerCase();
    }


    //将long型数据转成8Byte数组，低字节在前
    public static byte[] longToBytes(long values) {
        // Little-endian over all eight bytes: 0x0102 gives {0x02, 0x01, 0, 0, 0, 0, 0, 0}.
        byte[] buffer = new byte[8];
        for (int i = 0; i < 8; i++) {
            buffer[i] = new Long(values & 0xff).byteValue();
            values >>= 8;
        }
        return buffer;
    }


    public static byte[] intToBytesBig(int iSource) {
        // Big-endian, the inverse of byte2Bint: 258 gives {0, 0, 1, 2}.
        byte[] bArray = new byte[4];
        bArray[0] = (byte) ((iSource >> 24) & 0xFF);
        bArray[1] = (byte) ((iSource >> 16) & 0xFF);
        bArray[2] = (byte) ((iSource >> 8) & 0xFF);
        bArray[3] = (byte) (iSource & 0xFF);
        return bArray;
    }

    /**
     * Deletes depth-first and returns false at the first child that cannot be deleted, leaving the
     * other entries in place.
     */
    private static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        // 删除文件或已清空的目录
        return dir.delete();
    }
}
