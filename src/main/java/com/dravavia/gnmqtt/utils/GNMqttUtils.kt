package com.dravavia.gnmqtt.utils

import org.json.JSONException
import org.json.JSONObject

object GNMqttUtils {
    /**
     * The payload as a JSON object, or null when it is not one.
     */
    fun getJSONObject(text: String): JSONObject? {
        return try {
            JSONObject(text)
        } catch (e: JSONException) {
            null
        }
    }
}
