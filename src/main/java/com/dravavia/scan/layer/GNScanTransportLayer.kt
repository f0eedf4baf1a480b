/*
 * Contract for a scanning layer that runs scans by string type, keeps results cached by address
 * and intention, and accepts registered advertising protocols. Callers start and stop a scan per
 * type with a typed callback, query the cached parsed or raw results, clear cached entries and
 * restart scanning.
 */
package com.dravavia.scan.layer

import android.bluetooth.le.ScanResult

import com.dravavia.scan.bean.GNScanResult
import com.dravavia.scan.protocol.GNBleScanCallback
import com.dravavia.scan.protocol.GNScanAdvertiseProtocol

internal interface GNScanTransportLayer {
    //获取当前设备列表意图
    fun getScanCache(mac: String, intention: String): List<GNScanResult>

    //获取当前设备列表意图
    fun getScanCache(mac: String, intention: List<String>): List<GNScanResult>

    //获取当前设备列表意图
    fun getScanCacheWithIntention(intention: String): List<GNScanResult>

    //获取原始设备列表意图
    fun getScanResultCache(address: String): List<ScanResult>

    //停止扫描
    fun <T : GNScanResult> stopScan(callback: GNBleScanCallback<T>)

    //清除扫描
    fun clearCache(dn: String, intention: String)

    //重启扫描
    fun restart()

    fun startThirdScan(): Boolean

    //停止某个意图
    fun stopScan(type: String)

    //开始扫描
    fun startScan(type: String, callback: GNBleScanCallback<GNScanResult>)

    //通信协议注册
    fun registerScanProtocol(protocol: GNScanAdvertiseProtocol)

    //是否在扫描
    fun isScanning(type: String): Boolean
}
