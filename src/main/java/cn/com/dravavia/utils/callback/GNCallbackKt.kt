/*
 * Extension functions let any value become a GNBody or go straight into a GNCallback, mirroring
 * GNCallback's overloads. An isSuccess flag maps to code 200 or 100, and the other fields default
 * to empty strings.
 */
@file:JvmName("GNCallbackKt")

package cn.com.dravavia.utils.callback

fun <T> T.resultToGNBody(
    code: Int = 200,
    message: String = "",
    mac: String = "",
    type: String = "",
    key: String = ""
): GNBody<T> = GNBody(this, code, message, mac, type, key)

fun <T> T.resultToGNBody(isSuccess: Boolean): GNBody<T> =
    GNBody(this, if (isSuccess) 200 else 100)

fun <T> T.resultToGNBody(isSuccess: Boolean, mac: String): GNBody<T> =
    GNBody(this, if (isSuccess) 200 else 100, mac = mac)

/**
 * Delivery goes through GNCallback.call, so a callback that has already been used ignores this
 * body.
 */
fun <T> T.callGNCallback(
    callback: GNCallback<T>,
    code: Int = 200,
    message: String = "",
    mac: String = "",
    type: String = "",
    key: String = ""
) = GNBody(this, code, message, mac, type, key).call(callback)

fun <T> T.callGNCallback(callback: GNCallback<T>, isSuccess: Boolean) =
    GNBody(this, if (isSuccess) 200 else 100).call(callback)

fun <T> T.callGNCallback(callback: GNCallback<T>, isSuccess: Boolean, mac: String) =
    GNBody(this, if (isSuccess) 200 else 100, mac = mac).call(callback)
