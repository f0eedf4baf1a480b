/*
 * Parses one type-length-value entry from the start of data: a type byte, an unsigned length byte,
 * then the value.
 */
package com.dravavia.protocol.bleconfig

import cn.com.dravavia.utils.ArrayTool

class TLV constructor(data: ByteArray) {
    val type: Byte = data[0]
    val length: Int = data[1].toInt() and 0XFF
    val value: ByteArray =
        if (length > 0) ArrayTool.subArray(data, 2, 2 + length) else byteArrayOf()


}
