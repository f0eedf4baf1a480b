/*
 * A single entry point for scanning. It logs start, stop and restart requests and forwards every
 * call to one lazily created GNScanTransportLayerImp, so all callers share that layer's scan and
 * cache state. Typed callbacks and cache lists are cast to and from GNScanResult without a runtime
 * check.
 */
package com.dravavia.scan

import android.bluetooth.le.ScanResult

import com.dravavia.scan.bean.GNScanResult
import com.dravavia.scan.layer.GNScanTransportLayer
import com.dravavia.scan.layer.imp.GNScanTransportLayerImp
import com.dravavia.scan.protocol.GNBleScanCallback
import com.dravavia.scan.protocol.GNScanAdvertiseProtocol

object GNScanWrapper {
    private const val TAG = "GNScan"
    /**
     * Built on first use, and the default lazy mode makes the creation thread-safe.
     */
    private val nextLayer: GNScanTransportLayer by lazy {
        GNScanTransportLayerImp()
    }

    /**
     * 开启扫描
     * @param type 扫描标识
     * @param callback 扫描回调
     */
    fun <T : GNScanResult> startScan(type: String, callback: GNBleScanCallback<T>) {
        Log.d(TAG, "startScan:type($type)")
        // The cast is unchecked because generics are erased. The callback still gets whatever
        // result objects the layer passes, so T must match the results produced for this type.
        @Suppress("UNCHECKED_CAST")
        nextLayer.startScan(type, callback as GNBleScanCallback<GNScanResult>)
    }


    /**
     * 停止扫描
     * @param type 扫描标识
     */
    fun stopScan(type: String) {
        Log.d(TAG, "stopScan:type($type)")
        nextLayer.stopScan(type)
    }

    /**
     * 延迟停止扫描
     */
    fun <T : GNScanResult> stopScan(callback: GNBleScanCallback<T>) {
        Log.d(TAG, "delayStopScan")
        // Stops by callback instead of by type string; which scan this ends is decided by the
        // layer.
        nextLayer.stopScan(callback)
    }

    /**
     * 是否支持第三方库开启扫描
     */
    fun canStartThirdScan(): Boolean {
        Log.d(TAG, "startThirdScan")
        return nextLayer.startThirdScan()
    }

    /**
     * 当前是否正在扫描
     */
    fun isScanning(): Boolean {
        return nextLayer.isScanning("")
    }

    /**
     * 当前扫描类型是否正在扫描
     * @param tag 扫描标识
     */
    fun isScanning(tag: String): Boolean {
        return nextLayer.isScanning(tag)
    }

    /**
     * 注册广播协议
     * @param protocol 广播协议
     */
    fun registerScanProtocol(protocol: GNScanAdvertiseProtocol) {
        nextLayer.registerScanProtocol(protocol)
    }

    /**
     * 根据类型查询缓存
     * @param mac 蓝牙地址
     * @param intention 广播类型
     * @return 广播类型匹配结果
     */
    fun getScanCache(mac: String, intention: String) : List<GNScanResult> {
        return nextLayer.getScanCache(mac,intention)
    }

    /**
     * 根据类型查询缓存
     * @param mac 蓝牙地址
     * @param intentions 广播类型
     * @return 广播类型匹配结果
     */
    fun getScanCache(mac: String, vararg intentions: String) : List<GNScanResult> {
        // The vararg array becomes a list, so a call with no intentions passes an empty list to
        // the layer.
        return nextLayer.getScanCache(mac, intentions.toList())
    }

    fun getScanCacheWithIntention(intention: String): List<GNScanResult> {
        return nextLayer.getScanCacheWithIntention(intention)
    }

    /**
     * 根据类型查询缓存
     * @param intention 广播类型
     * @return 广播类型匹配结果
     */
    inline fun <reified T : GNScanResult> findScanCacheWithIntention(intention: String): List<T> {
        // Only the list itself is cast. An element of another subclass fails with
        // ClassCastException when the caller reads it as T.
        return getScanCacheWithIntention(intention) as List<T>
    }

    inline fun <reified T : GNScanResult> findScanCache(mac: String, intention: String) : List<T> {
        // Same unchecked list cast as above, for a single mac and intention.
        return getScanCache(mac,intention) as List<T>
    }

    /**
     * 获取缓存
     * @return scanResult缓存
     */
    fun getScanResultCache(address: String): List<ScanResult> {
        return nextLayer.getScanResultCache(address)
    }

    /**
     * dn and intention are passed through unchanged to the layer's cache clearing.
     */
    fun clearCache(dn: String, intention: String) {
        nextLayer.clearCache(dn, intention)
    }

    /**
     * 重启扫描
     */
    fun restart() {
        Log.d(TAG, "operation restart scan ")
        nextLayer.restart()
    }
}
