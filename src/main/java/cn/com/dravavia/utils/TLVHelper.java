/*
 * Builds tag-length-value records in which a tag is followed by a single length byte and then the
 * value, either as a byte array or as a list of bytes.
 */
package cn.com.dravavia.utils;

import com.blankj.utilcode.util.ArrayUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 组装TLV结构，提供以下两种方式
 * 1. TLV -> byte[]
 * 2. TLV -> List<byte>
 */

public class TLVHelper {
    public static byte[] get(byte[] T, byte[] V) {
        // The length is cast to one byte, so a value longer than 255 bytes wraps; for example, 300
        // is stored as 44.
        return ArrayUtils.add(ArrayUtils.add(T, (byte) V.length), V);
    }

    public static byte[] get(byte T, byte[] V) {
        byte[] TBytes = new byte[]{T, (byte) V.length};
        return ArrayUtils.add(TBytes, V);
    }

    public static List<Byte> get(byte T, List<Byte> V) {
        List<Byte> re = new ArrayList<>();
        re.add(T);
        // The list size is cast to a byte in the same way.
        re.add((byte) V.size());
        re.addAll(V);
        return re;
    }
}
