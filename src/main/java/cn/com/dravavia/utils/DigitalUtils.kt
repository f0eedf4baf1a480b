package cn.com.dravavia.utils

/**
 * Numbers to bytes and back, low byte first (little-endian) throughout: NumberHelper's
 * "WithBigEndian" forms reverse these.
 */
object DigitalUtils {

    /**
     * Reads up to the first 4 bytes as an unsigned little-endian value, so [0x34, 0x12] gives
     * 0x1234. Null or empty gives 0.
     */
    @JvmStatic
    fun byteArrayToInt(bytes: ByteArray?): Int {
        if (bytes == null) return 0
        var value = 0
        for (i in 0 until minOf(bytes.size, 4)) {
            value = value or ((bytes[i].toInt() and 0xFF) shl (8 * i))
        }
        return value
    }

    /**
     * The low [length] bytes of value, low byte first: 0x1234 with length 2 gives [0x34, 0x12].
     */
    @JvmStatic
    fun toByteArray(value: Int, length: Int): ByteArray =
        ByteArray(length) { i -> if (i < 4) (value shr (8 * i)).toByte() else 0 }

    @JvmStatic
    fun toByteArray(value: Float): ByteArray = toByteArray(value.toRawBits(), 4)

    @JvmStatic
    fun toFloat(bytes: ByteArray): Float = Float.fromBits(byteArrayToInt(bytes))

    /**
     * True when the text parses as an Int, so toInt() on it is safe.
     */
    @JvmStatic
    fun isInteger(value: String): Boolean = value.toIntOrNull() != null

    @JvmStatic
    fun getInt(value: String, default: Int): Int = value.toIntOrNull() ?: default
}
