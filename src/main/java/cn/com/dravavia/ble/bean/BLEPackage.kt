/*
 * Holds one BLE data package: raw bytes, a response flag, a device address and a start frame.
 */
package cn.com.dravavia.ble.bean

data class BLEPackage(
    val data: ByteArray,
    val response: Boolean,
    val address: String,
    val startFrame: Int
) {

    /**
     * Compares data by content rather than by reference and ignores startFrame, so packages that
     * differ only in startFrame are equal and hash alike.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as BLEPackage

        if (!data.contentEquals(other.data)) return false
        if (response != other.response) return false
        if (address != other.address) return false

        return true
    }

    override fun hashCode(): Int {
        var result = data.contentHashCode()
        result = 31 * result + response.hashCode()
        result = 31 * result + address.hashCode()
        return result
    }
}
