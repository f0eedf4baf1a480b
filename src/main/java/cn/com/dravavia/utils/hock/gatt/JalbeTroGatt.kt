/*
 * Wraps a BluetoothGatt in an AtomicReference so that disconnect can close the connection and then
 * drop the reference. After release, a later disconnect does nothing and getRssi returns false.
 */
package cn.com.dravavia.utils.hock.gatt

import android.bluetooth.BluetoothGatt
import android.util.Log

import java.util.concurrent.atomic.AtomicReference

class JalbeTroGatt constructor(gatt: BluetoothGatt) {
    private val mGatt = AtomicReference(gatt)

    init {
        Log.v("JalbeTroGatt", "create ${gatt.device.address}")
    }

    /**
     * 断开主从设备连接
     * 释放资源
     */
    fun disconnect() {
        mGatt.get()?.disconnect()
        mGatt.get()?.close()
        release()

    }

    fun release() {
        Log.v("JalbeTroGatt", "release ${mGatt.get()?.device?.address}")
        this.mGatt.set(null)
    }

    fun getRssi() = mGatt.get()?.readRemoteRssi() ?: false
}
