package com.dravavia.beacon.model

import org.json.JSONObject

/**
 * Outcome of provisioning one device: success with its product id and result JSON text, failure
 * with a message, and the progress events between (e.g. "addDevice").
 */
interface ProvisionListener {
    fun onSuccess(dn: String, pid: Int, result: String)

    fun onFail(dn: String, message: String)

    fun onEvent(dn: String, event: JSONObject, type: String)
}
