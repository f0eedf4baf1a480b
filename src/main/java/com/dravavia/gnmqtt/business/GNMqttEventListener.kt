/*
 * Receives MQTT client events as a string key plus an optional payload.
 */
package com.dravavia.gnmqtt.business

import org.json.JSONException

interface GNMqttEventListener {
    @Throws(JSONException::class)
    fun onEvent(msgKey: String, msg: Any? = null)
}
