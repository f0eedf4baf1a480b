package cn.com.dravavia.utils

import java.math.BigDecimal
import java.math.RoundingMode

/**
 *description ：数字基本操作包装 方便调用
 */
object NumberHelper {
    /**
     * 指定小数位数，默认2位
     */
    fun Double.format(newScale: Int = 2): Double {
        // BigDecimal(Double) keeps the exact binary value, so 2.675, stored just below, rounds to
        // 2.67. NaN or infinity throws NumberFormatException.
        var bd = BigDecimal(this)
        bd = bd.setScale(newScale, RoundingMode.HALF_UP)
        return bd.toDouble()
    }

    /**
     * int to byteArray
     */
    fun Int.toByteArray(length: Int): ByteArray = DigitalUtils.toByteArray(this, length)


    /**
     * int to byteArray【大端】
     */
    fun Int.toByteArrayWithBigEndian(length: Int): ByteArray = DigitalUtils.toByteArray(this, length).reversedArray()



    /**
     * byteArray to int
     */
    fun ByteArray.toInt(): Int = DigitalUtils.byteArrayToInt(this)

    /**
     * byteArray to int【大端】
     */
    fun ByteArray.toIntWithBigEndian(): Int = DigitalUtils.byteArrayToInt(this.reversedArray())

    /**
     * byteArray to float
     */
    fun ByteArray.toFloat(): Float = DigitalUtils.toFloat(this)


    /**
     * float to byteArray
     */
    fun Float.toByteArray(): ByteArray = DigitalUtils.toByteArray(this)



    /**
     * 16进制 string to byteArray
     */
    fun String.hexToByteArray(): ByteArray = HexUtil.hexStr2Bytes(this) ?: ByteArray(0)

    fun String.hex2ByteArray(): ByteArray = this.hexToBytes()

    fun String.hex2Byte(): Byte = this.hexToByte()

    /**
     * byteArray to 16进制 string
     */
    fun ByteArray.toHexString(): String = bytesToHex(this)

    fun Byte.toHexString(): String = this.byteToHex()


    /**
     * 安全转int，不会抛异常
     */
    fun String.toIntWithSecurity(defaultValue: Int = 0, radix: Int = 10): Int {
        // Whole numbers are read in the radix. Other text parses as Double and truncates, so "3.9"
        // gives 3 and "1e3" gives 1000 in radix 10. Out-of-range values clamp to the Int limits.
        return this.toIntOrNull(radix) ?: this.toDoubleOrNull()?.toInt() ?: defaultValue
    }


    // Plain forms of the extensions above, for callers that write NumberHelper.toHexString(bytes).
    @JvmName("toByteArrayWithBigEndianOf") fun toByteArrayWithBigEndian(value: Int, length: Int) = value.toByteArrayWithBigEndian(length)
    @JvmName("toIntOf") fun toInt(bytes: ByteArray) = bytes.toInt()
    @JvmName("hexToByteArrayOf") fun hexToByteArray(hex: String) = hex.hexToByteArray()
    @JvmName("hex2ByteArrayOf") fun hex2ByteArray(hex: String) = hex.hex2ByteArray()
    @JvmName("toHexStringOf") fun toHexString(bytes: ByteArray) = bytes.toHexString()
    @JvmName("toIntWithSecurityOf") fun toIntWithSecurity(value: String, defaultValue: Int = 0, radix: Int = 10) =
        value.toIntWithSecurity(defaultValue, radix)

    private fun bytesToHex(bytes: ByteArray?): String {
        var returnValue = ""
        if (bytes == null) return returnValue
        for (value in bytes) {
            returnValue += value.toHexString()
        }
        return returnValue.uppercase()
    }


    /**
     * byte（有符号） 转 16进制字符串
     *
     */
    private fun Byte?.byteToHex(): String {
        this?.let {
            // toUByte maps -1 to 255, giving "FF". One-digit results are left-padded, so 10 gives
            // "0A".
            val value = this.toUByte().toString(16).uppercase()
            return if (value.length < 2) "0$value" else value
        }
        return ""
    }

    /**
     * 16进制单字节字符串 转 byte（有符号）
     *
     */
    private fun String.hexToByte() = Integer.parseInt(this, 16).toByte()

    /**
     * 16进制字符串 转 byteArray
     *
     */
    private fun String.hexToBytes(): ByteArray {
        val hex = this
        if (hex.isEmpty()) return ByteArray(0)
        // With an odd length the last digit stands alone: "ABC" gives [0xAB, 0x0C].
        val ret = ByteArray(hex.length / 2 + hex.length % 2)
        for (i in 0 until hex.length step 2) {
            // "FF" parses to 255 and narrows to -1. Non-hex text throws NumberFormatException.
            ret[i / 2] = hex.substring(i, minOf(i + 2, hex.length)).hexToByte()
        }
        return ret
    }


}
