/*
 * Defines advertisement parsers: parse looks up a fast cache by device address and intention,
 * reuses the cached result when the scan is unchanged or only RSSI moved, and otherwise decodes
 * through getResult.
 */
package com.dravavia.scan.protocol

import android.bluetooth.le.ScanResult
import com.dravavia.scan.GNScanUtils
import com.dravavia.scan.bean.GNScanResult
import com.dravavia.scan.manager.GNScanCacheManager

/**
 * @Description 定义数据广播包的协议
 */
interface GNScanAdvertiseProtocol : GNBleScanType {

    /**
     * @Description 解析BLE信标和广播信息
     */
    fun getResult(scanResult: ScanResult): GNScanResult?

    /**
     * @Description 根据扫描结果快速判断当前广播是否需要解析
     */
    fun parse(scanResult: ScanResult): GNScanResult? {
        //数据缓存
        val cacheResult: GNScanResult? =
            GNScanCacheManager.getFastCache(scanResult.device.address, getIntention())
        if (cacheResult != null) {
            //Case1: 除了RSSI以外没有任何数据更新 cache hit
            if (cacheResult.identify == scanResult.hashCode())
                return cacheResult
            val cacheDataIdentify = cacheResult.dataIdentify
            val currentIdentify = scanResult.scanRecord?.bytes?.let { with(GNScanUtils) { it.getIdentify() } }
            //Case2: 数据未更新 只更新RSSI
            if (cacheDataIdentify == currentIdentify) {
                // Same payload identify, so only the RSSI is refreshed on the cached object before
                // it is returned.
                cacheResult.rssi = scanResult.rssi
                return cacheResult
            }
        }

        // On a cache miss or a changed payload, a full decode runs, which may yield null.
        return getResult(scanResult)
    }
}
