/*
 * Converts between numbers and byte arrays and joins or slices byte arrays. The extension
 * functions pass the work to DigitalUtils and ArrayUtils, and the JvmName-tagged plain functions
 * forward to those extensions so callers without extension syntax reach the same code.
 */
package cn.com.dravavia.utils

import com.blankj.utilcode.util.ArrayUtils

object ArrayTool {
    fun Int.toByteArray(length: Int) = DigitalUtils.toByteArray(this, length)
    fun Int.toByteList(length: Int) = DigitalUtils.toByteArray(this, length).toList()

    fun ByteArray.toInt() = DigitalUtils.byteArrayToInt(this)

    /**
     * Converts text to bytes by type name. "float" is parsed strictly and throws on text that is
     * not a number. Every other type, "int32" included, is parsed as a double, truncated toward
     * zero and falls back to 0, so "3.9" gives 3 and "abc" gives 0.
     */
    fun getValue(value: String, type: String, length: Int) = when (type) {
        "float" -> DigitalUtils.toByteArray(value.toFloat())
        "int32" -> DigitalUtils.toByteArray(value.toDoubleOrNull()?.toInt() ?: 0, length)
        else -> DigitalUtils.toByteArray(value.toDoubleOrNull()?.toInt() ?: 0, length)
    }


    fun getValue(value: ByteArray, type: String) = when (type) {
        "float" -> DigitalUtils.toFloat(value)
        else -> DigitalUtils.byteArrayToInt(value)
    }

    fun ByteArray.add(byteArray: ByteArray) = ArrayUtils.add(this, byteArray) ?: byteArray

    fun ByteArray.add(byteArray: Byte) = ArrayUtils.add(this, byteArray)
    fun ByteArray.subArray(startIndexInclusive: Int, endIndexExclusive: Int) =
        ArrayUtils.subArray(this, startIndexInclusive, endIndexExclusive) ?: byteArrayOf()

    // Plain forms of the extensions above, for callers that write ArrayTool.add(a, b).
    @JvmName("toByteArrayOf") fun toByteArray(value: Int, length: Int) = value.toByteArray(length)
    @JvmName("toIntOf") fun toInt(bytes: ByteArray) = bytes.toInt()
    @JvmName("addOf") fun add(array: ByteArray, byteArray: ByteArray) = array.add(byteArray)
    @JvmName("addOf") fun add(array: ByteArray, byte: Byte) = array.add(byte)
    @JvmName("subArrayOf") fun subArray(array: ByteArray, startIndexInclusive: Int, endIndexExclusive: Int) =
        array.subArray(startIndexInclusive, endIndexExclusive)
}
