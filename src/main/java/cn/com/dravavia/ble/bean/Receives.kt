/*
 * Holds one received element: length, type, ids and optional JSON content.
 */
package cn.com.dravavia.ble.bean

import com.google.gson.JsonElement

data class Receives(
    val valueLength: Int,
    val type: String,
    val elementId: String,
    val identifier: String,
    val content: JsonElement?
) {
}
