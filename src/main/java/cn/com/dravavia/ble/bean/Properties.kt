/*
 * Describes an attribute by attrType, valueLength and type. The mutable identifier is set after
 * construction and is ignored by equality and hashing, so instances that differ only in identifier
 * compare equal.
 */
package cn.com.dravavia.ble.bean

data class Properties(
    val attrType: String,
    val valueLength: Int,
    val type: String
) {
    var identifier = ""

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Properties) return false

        if (attrType != other.attrType) return false
        if (valueLength != other.valueLength) return false
        if (type != other.type) return false

        return true
    }

    override fun hashCode(): Int {
        var result = attrType.hashCode()
        result = 31 * result + valueLength.hashCode()
        result = 31 * result + type.hashCode()
        return result
    }
}
