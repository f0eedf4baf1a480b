package com.dravavia.telnotra.listener

import org.json.JSONObject

/**
 * One report of the add-device flow: its event name (gnProvisionCheck, gnProvisioning, ...) and
 * its data.
 */
fun interface OnEventListener {
    fun onEvent(event: String, data: JSONObject)
}
