/*
 * Describes a service attribute whose length is kept as text.
 */
package cn.com.dravavia.ble.bean

import com.google.gson.JsonElement

data class Services(
    val attrType: String,
    val valueLength: String,
    val type: String,
    val content: JsonElement?
) {
    /**
     * Non-numeric text such as "x" gives 0.
     */
    val valueLength_2: Int
        get() = valueLength.toIntOrNull() ?: 0
}
