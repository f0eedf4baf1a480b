/*
 * Helpers wrap a value as a GnBleResult tagged with a device name derived from the MAC, then
 * deliver it to a GnBleCallback: callSuccess uses code 200 by default, and callFail uses 100 plus
 * a message.
 */
package com.dravavia.gatt

import com.dravavia.bluetooth.utils.BleUtils
import com.dravavia.gatt.listener.GnBleCallback
import com.dravavia.gatt.listener.GnBleResult

/**
 * The message defaults to empty here, which replaces GnBleResult's own success default.
 */
fun <T> T.toGnBleResult(
    mac: String,
    type: String,
    code: Int = 200,
    message: String = ""
): GnBleResult<T> = GnBleResult(
    type,
    BleUtils.toDeviceName(mac), this, code = code, message = message
)

inline fun <T> GnBleCallback<T>.callSuccess(mac: String, type: String, result: T, code: Int = 200) {
    call(result.toGnBleResult(BleUtils.toDeviceName(mac), type, code))
}

inline fun <T> GnBleCallback<T>.callFail(
    mac: String,
    type: String,
    result: T,
    message: String,
    code: Int = 100
) {
    call(result.toGnBleResult(BleUtils.toDeviceName(mac), type, code, message))
}
