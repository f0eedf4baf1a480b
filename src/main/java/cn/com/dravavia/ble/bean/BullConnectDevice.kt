/*
 * Identifies a device by the given mac string and pid. The address and deviceName are derived once
 * at construction through the BleUtils conversions. Equality and hashing use only mac and pid.
 */
package cn.com.dravavia.ble.bean

import com.dravavia.bluetooth.utils.BleUtils

data class BullConnectDevice(
    private val mac: String,
    val pid: Int
) {
    val address: String = BleUtils.dnToMac(mac)
    val deviceName: String = BleUtils.macToDn(mac)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || other !is BullConnectDevice) return false

        if (mac != other.mac) return false
        if (pid != other.pid) return false

        return true
    }

    override fun hashCode(): Int {
        var result = mac.hashCode()
        result = 31 * result + pid
        return result
    }
}
