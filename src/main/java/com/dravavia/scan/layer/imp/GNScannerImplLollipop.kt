/*
 * Starts and stops the platform BLE scanner with the caller's callback. getSetting and getFilter
 * supply the scan configuration, so subclasses can change the configuration without touching start
 * and stop.
 */
package com.dravavia.scan.layer.imp

import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanSettings

import com.dravavia.scan.GNScanUtils
import com.dravavia.scan.layer.GNScanProxyLayer

internal open class GNScannerImplLollipop : GNScanProxyLayer {
    /**
     * 开始扫描
     *
     * @param callback 结果回调
     */
    override fun startScan(callback: ScanCallback) {
        // With no adapter, start quietly does nothing; with an adapter but no LE scanner, it
        // throws IllegalStateException.
        val bluetoothAdapter = GNScanUtils.getBluetoothAdapter() ?: return
        val scanner: BluetoothLeScanner? = bluetoothAdapter.bluetoothLeScanner
        if (scanner == null) {
            throw IllegalStateException("BT le scanner not available")
        }
        scanner.startScan(getFilter(),getSetting(),callback)
    }

    /**
     * 结束扫描
     *
     * @param callback 扫描回调
     */
    override fun stopScan(callback: ScanCallback) {
        // Stop is lenient and does nothing when the adapter or the scanner is missing.
        val bluetoothAdapter = GNScanUtils.getBluetoothAdapter()
        if (bluetoothAdapter != null) {
            val scanner: BluetoothLeScanner? = bluetoothAdapter.bluetoothLeScanner
            if (scanner != null) {
                scanner.stopScan(callback)
            }
        }
    }

    override fun getSetting(): ScanSettings {
        val builder = ScanSettings.Builder()
        builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
        return builder.build()
    }

    override fun getFilter(): List<ScanFilter> {
        // An empty filter list applies no filtering, so every advertisement is reported.
        return emptyList()
    }


}
