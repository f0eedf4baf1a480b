/*
 * Receives the outcome events that GNBleConfigProtocol reports during BLE provisioning.
 */
package com.dravavia.protocol.bleconfig

interface GNBleConfigCallback {

    fun onSetWifSuccess()

    fun onError(error: Int)

    fun onConnected()

    fun setNetSuccess()
}
