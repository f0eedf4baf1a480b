/*
 * Splits type-length-value byte data into a map keyed by type byte. getValueByType descends
 * through nested TLVs by following a path of type bytes, parsing each value it finds as the next
 * level.
 */
package com.dravavia.bluetooth.utils

import cn.com.dravavia.utils.ArrayTool
import cn.com.dravavia.utils.HexUtil

import java.util.LinkedHashMap

object TLVHelper {
    private const val TAG = "TLVHelper"

    /**
     * 解析蓝牙TLV数据
     *
     * @param bytes 蓝牙TLV数据
     * @param types TLV类型列表
     * @return 数据
     */
    fun getValueByType(bytes: ByteArray, types: ByteArray): ByteArray? {
        var data: ByteArray? = bytes
        for (tlv in types) {
            val tlvE = parseTlv(data!!)
            // A missing type at any level returns null, and an empty types array returns bytes
            // unchanged.
            data = tlvE[tlv]?.value ?: return null
        }
        return data
    }

    /**
     * 解析蓝牙TLV数据
     *
     * @param bytes 蓝牙TLV数据
     * @return TLV字典
     */
    fun parseTlv(bytes: ByteArray): Map<Byte, TLV> {
        val tlvs = LinkedHashMap<Byte, TLV>()
        var i = 0
        while (i + 2 <= bytes.size) {
            val tlv = TLV(ArrayTool.subArray(bytes, i, bytes.size))
            i += tlv.length + 2
            // Each record is a 2-byte header plus its value; a repeated type overwrites the
            // earlier entry, and a trailing single byte is ignored.
            tlvs[tlv.type] = tlv
        }
        return tlvs
    }

    /**
     * TLV基本数据类型（暂定）
     *
     */
    class TLV(data: ByteArray) {
        val type: Byte = data[0]
        val length: Int = data[1].toInt() and 0xFF
        val value: ByteArray = if (length > 0)
            /**
             * A length larger than the bytes left is cut to what remains.
             */
            ArrayTool.subArray(data, 2, minOf(length + 2, data.size))
        else
            ByteArray(0)

        override fun toString(): String {
            return "TLV(type=${type.toInt()};length=$length;value=${HexUtil.bytes2HexStr(value)})"
        }
    }


}
