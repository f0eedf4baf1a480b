/*
 * Base for parsed scan results. Each instance copies the device name, record hex, signal and time
 * from a ScanResult, then registers itself in GNScanCacheManager.
 */
package com.dravavia.scan.bean

import android.bluetooth.le.ScanResult

import com.dravavia.bluetooth.utils.BleUtils
import com.dravavia.scan.GNScanUtils
import com.dravavia.scan.manager.GNScanCacheManager
import com.dravavia.scan.protocol.GNBleScanType

/**
 * 使用自定义广播的结果基类
 */
abstract class GNScanResult(scanResult: ScanResult):GNBleScanType {
    /**
     * A missing device or address gives an empty name.
     */
    val deviceName: String = scanResult.device?.address?.let {
        BleUtils.toDeviceName(it)
    }.orEmpty()
    val identify: Int = scanResult.hashCode()
    val dataIdentify: String = with(GNScanUtils) {
        // A missing scan record gives an empty identifier.
        scanResult.scanRecord?.bytes?.getIdentify().orEmpty()
    }
    var rssi: Int = scanResult.rssi
    val scanTime:Long = System.currentTimeMillis()

    abstract fun intercept():Boolean

    /**
     * This runs before any subclass initializer, so the cache gets the object before subclass
     * fields are set.
     */
    init {
        GNScanCacheManager.putCache(this)
    }
}
