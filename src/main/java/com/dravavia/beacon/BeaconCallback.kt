/*
 * Single-method callback delivering an integer code and optional JSON data.
 */
package com.dravavia.beacon

import org.json.JSONObject

fun interface BeaconCallback {

    fun call(code:Int,data:JSONObject?)
}
