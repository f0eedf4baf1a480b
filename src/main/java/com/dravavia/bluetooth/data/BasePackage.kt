/*
 * A queued GATT operation that pairs an action with payload bytes and an optional one-shot
 * callback, and passes a result on only when the action matches its own.
 */
package com.dravavia.bluetooth.data

import com.dravavia.bluetooth.callback.OptionCallback
import com.dravavia.bluetooth.proxy.GattProxy
import com.dravavia.bluetooth.utils.BleLog

open class BasePackage(val action: GattProxy.Action, val callback: OptionCallback? = null ,val data: ByteArray = byteArrayOf()) {

    fun call(action: GattProxy.Action, status: Int, result: Any = ""): Boolean {
        BleLog.d("BasePackage-->$action;$status")
        if (action == this.action) {
            // Returns false when there is no wrapper, but true when a wrapper is present and its
            // callback has already fired, because OptionCallback reports a missing callback as
            // true.
            return callback?.onResult(status, result) ?: false
        }
        return false
    }
}
