/*
 * Shortcut that turns any value into a JSONObject through ObjectTool's gson.
 */
package cn.com.dravavia.utils

import org.json.JSONObject

fun Any.toJson() = kotlin.run { with(ObjectTool) { JSONObject(this@toJson.stringify()) } }
