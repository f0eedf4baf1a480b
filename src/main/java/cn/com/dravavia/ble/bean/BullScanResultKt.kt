/*
 * Rebuilds an Android ScanResult from a BullScanResult. It returns null when no device is found
 * for the converted address, when no record bytes were stored, or when those bytes fail to parse.
 */
@file:JvmName("BullScanResultKt")

package cn.com.dravavia.ble.bean

import android.bluetooth.le.ScanResult
import android.os.Build

import com.dravavia.bluetooth.utils.BleUtils

fun BullScanResult.toScanResult(): ScanResult? {
    val address = BleUtils.dnToMac(mac)
    val bleDevice = BleUtils.getDeviceByAddress(address) ?: return null
    val scanRecord = record ?: return null
    val scanRecordFromBytes = BleUtils.scanRecordFromBytes(scanRecord) ?: return null
    // From API 26 the extended constructor restores the event type, PHYs, SID, tx power and
    // interval; older versions keep only the record, rssi and timestamp.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        return ScanResult(
            bleDevice, eventType, primaryPhy, secondaryPhy, advertisingSid, txPower, rssi, periodicAdvertisingInterval, scanRecordFromBytes, timestampNanos
        )
    }
    return ScanResult(
        bleDevice, scanRecordFromBytes, rssi, timestampNanos
    )
}
