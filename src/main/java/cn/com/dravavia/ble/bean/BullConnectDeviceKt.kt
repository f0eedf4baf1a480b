/*
 * Turns a FirmwareInfo or a ScanBean into a BullConnectDevice, copying only its mac and pid.
 */
@file:JvmName("BullConnectDeviceKt")

package cn.com.dravavia.ble.bean

import cn.com.dravavia.ble.ota.bean.FirmwareInfo

fun FirmwareInfo.toBullConnectDevice(): BullConnectDevice {
    return BullConnectDevice(mac, pid)
}

fun ScanBean.toBullConnectDevice(): BullConnectDevice {
    return BullConnectDevice(mac, pid)
}
