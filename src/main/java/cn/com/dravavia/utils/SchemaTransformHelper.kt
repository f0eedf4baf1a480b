/*
 * Converts between raw byte arrays and schema values. byteToSchema decodes text as UTF-8, floats
 * through DigitalUtils, and arrays by splitting the bytes into getValueLength-sized chunks that
 * are decoded one by one; any other type is read as an integer. schemaToByte does the reverse from
 * a string value, with the byte width chosen per type.
 */
package cn.com.dravavia.utils

import org.json.JSONArray

/**
 * @Description  Schema 与字节数组互转
 */
object SchemaTransformHelper {

    fun byteToSchema(data: ByteArray, type: String, valueType: String = "uint8"): Any {

        return when (type) {

            "text" -> {
                String(data, Charsets.UTF_8)
            }

            "float" -> {
                DigitalUtils.toFloat(data)
            }

            "array" -> {
                // 注意, 对于数组, 数组中的元素字节大小会根据 valueType 有所不同
                val valueLength = getValueLength(valueType)
                val result = JSONArray()
                var offset = 0
                // With 6 bytes and "uint16", chunks start at offsets 0, 2 and 4, giving three
                // elements.
                while (offset < data.size) {
                    val subArray = ArrayTool.subArray(data, offset, offset + valueLength)
                    // Each chunk uses valueType as its type; "uint8", "uint16" and "uint32" match
                    // no named case, so they fall to the integer branch.
                    val value = byteToSchema(subArray, valueType)
                    result.put(value)
                    offset += valueLength
                }
                result
            }

            else -> {
                DigitalUtils.byteArrayToInt(data)
            }
        }
    }

    // uint16 按 2 字节处理, uint32 按 4 字节处理, 其余按 1 字节
    fun getValueLength(valueType: String): Int {
        return when (valueType) {
            "uint16" -> 2
            "uint32" -> 4

            else -> 1
        }
    }

    fun schemaToByte(valueType: String, valueLength: Int, value: String?): ByteArray {
        // A null or empty value yields an empty array before any parsing.
        if (value.isNullOrEmpty()) return byteArrayOf()
        return when (valueType) {
            "text" -> value.toByteArray(Charsets.UTF_8)

            "float" -> DigitalUtils.toByteArray(value.toFloat())

            "int16" -> DigitalUtils.toByteArray(value.toDoubleOrNull()?.toInt() ?: 0, 2)

            "int32" -> DigitalUtils.toByteArray(value.toDoubleOrNull()?.toInt() ?: 0, 4)

            else -> DigitalUtils.toByteArray(value.toDoubleOrNull()?.toInt() ?: 0, valueLength)
        }
    }

}
