/*
 * Forwards scan start, stop and status queries to GNScanWrapper, keyed either by a scan type
 * string or by a GNBISScanCallback; stopScan logs a user stop first.
 */
package com.dravavia.bluetooth.scan

import com.dravavia.bluetooth.utils.BleLog
import com.dravavia.scan.GNScanWrapper

/**
 *
 * @title 设备扫描管理
 */
object ScanManager {
    private const val TAG = "ScanManager"

    /**
     * Registers the callback under the given scan type.
     */
    fun startScan(type: String, callback: GNBISScanCallback) {
        GNScanWrapper.startScan(type, callback)
    }


    @JvmStatic
    fun stopScan() {
        BleLog.d(TAG, "user stop scan")
        GNScanWrapper.stopScan("")
    }

    @JvmStatic
    fun delayStopScan(type: String) {
        // Calls GNScanWrapper.stopScan directly with the type, the same call removeScan makes.
        BleLog.log(TAG, "delayStopScan $type")
        GNScanWrapper.stopScan(type)
    }

    @JvmStatic
    fun delayStopScan(callback: GNBISScanCallback) {
        GNScanWrapper.stopScan(callback)
    }

    @JvmStatic
    fun startThirdScan(): Boolean {
        // Only asks whether a third scan may start; nothing is started here.
        return GNScanWrapper.canStartThirdScan()
    }

    @JvmStatic
    fun removeScan(type: String) {
        GNScanWrapper.stopScan(type)
    }


    fun isScanning(): Boolean {
        return GNScanWrapper.isScanning()
    }

    fun isScanning(tag: String): Boolean {
        return GNScanWrapper.isScanning(tag)
    }

    enum class Filter {
        ALL, ONLY_BULL, NO_BULL
    }
}
