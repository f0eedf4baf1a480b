/*
 * Parses one TLV record: a type byte, a length byte read unsigned (0–255), then that many value
 * bytes.
 */
package cn.com.dravavia.ble.bleconfig

import cn.com.dravavia.utils.ArrayTool

class TLV(data: ByteArray) {
    val type: Byte = data[0] //0
    val length: Int = data[1].toUByte().toInt()//1
    val value: ByteArray = if (length > 0) ArrayTool.subArray(data, 2, 2 + length) else ByteArray(0)
}
