/*
 * Helpers for the scan module. They get the Bluetooth manager and adapter from the application
 * context, turn bytes and collections into strings, and map adapter state codes to readable names.
 */
package com.dravavia.scan

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context

import cn.com.dravavia.utils.NumberHelper

import com.blankj.utilcode.util.Utils

object GNScanUtils {
    fun getBluetoothManager(): BluetoothManager? {
        // The cast is nullable, so a missing service gives null rather than an exception.
        return Utils.getApp().getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?
    }

    fun getBluetoothAdapter(): BluetoothAdapter? {
        // Null if the manager is unavailable or the device has no Bluetooth adapter.
        return getBluetoothManager()?.adapter
    }

    fun ByteArray.getIdentify() = NumberHelper.toHexString(this)

    fun Collection<*>.toSimpleString(): String {
        var string = ""
        // Every element gets a trailing comma, so [1, 2] gives "1,2," and an empty collection
        // gives "".
        forEach {
            string += "$it,"
        }
        return string
    }

    /**
     * Codes not listed here, such as -1, give "UNKNOWN".
     */
    fun bluetoothStateToName(state: Int) = when (state) {
        BluetoothAdapter.STATE_OFF -> "STATE_OFF"
        BluetoothAdapter.STATE_ON -> "STATE_ON"
        BluetoothAdapter.STATE_TURNING_ON -> "STATE_TURNING_ON"
        BluetoothAdapter.STATE_TURNING_OFF -> "STATE_TURNING_OFF"
        BluetoothAdapter.STATE_CONNECTED -> "STATE_CONNECTED"
        BluetoothAdapter.STATE_CONNECTING -> "STATE_CONNECTING"
        BluetoothAdapter.STATE_DISCONNECTED -> "STATE_DISCONNECTED"
        BluetoothAdapter.STATE_DISCONNECTING -> "STATE_DISCONNECTING"
        else -> "UNKNOWN"
    }

}
