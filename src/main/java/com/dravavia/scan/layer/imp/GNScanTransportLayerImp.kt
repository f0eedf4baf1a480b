/*
 * Routes BLE scan requests from typed callbacks to a lower scanning layer, and sends parsed
 * results back to those callbacks. Callbacks are stored by type string and grouped by the
 * intention each reports. Protocol parsers are stored by intention. Each raw result is cached,
 * then parsed on an IO thread by the protocol of every intention that has subscribers. When the
 * last callback is removed, this object is scheduled as a 20-second delayed task whose run stops
 * the lower layer, and startScan cancels that pending stop.
 */
package com.dravavia.scan.layer.imp

import android.bluetooth.le.ScanResult

import cn.com.dravavia.utils.ObjectTool
import cn.com.dravavia.utils.ThreadHelper

import com.dravavia.scan.GNScanUtils
import com.dravavia.scan.Log
import com.dravavia.scan.bean.GNScanError
import com.dravavia.scan.bean.GNScanResult
import com.dravavia.scan.callback.GNScanListener
import com.dravavia.scan.layer.GNScanCompatLayer
import com.dravavia.scan.layer.GNScanTransportLayer
import com.dravavia.scan.manager.GNScanCacheManager
import com.dravavia.scan.protocol.GNBleScanCallback
import com.dravavia.scan.protocol.GNScanAdvertiseProtocol

import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet

internal class GNScanTransportLayerImp : GNScanTransportLayer, Runnable, GNScanListener {
    private val TAG = "GNScanTransportLayerImp"

    /**
     * 所有回调
     */
    private val callbacks = ConcurrentHashMap<String, GNBleScanCallback<GNScanResult>>()
    /**
     * 不同意图的扫描类型
     */
    private val intentionType = ConcurrentHashMap<String, CopyOnWriteArraySet<String>>()
    /**
     * 延迟停止任务的标识
     */
    private val delayStopId = System.identityHashCode(this)
    /**
     * 下一层,默认
     */
    private val nextLayer = GNScanCompatLayer(this)

    /**
     * 所有意图
     */
    private val protocols = ConcurrentHashMap<String, GNScanAdvertiseProtocol>()

    /**
     * An empty intention searches the mac under every registered protocol's intention; otherwise
     * only that intention is searched. Missing cache entries are skipped, so the list may be
     * empty.
     */
    override fun getScanCache(mac: String, intention: String): List<GNScanResult> {
        val scanCaches = ArrayList<GNScanResult>()
        if (intention.isNotEmpty()) {
            GNScanCacheManager.getCache(mac,intention)?.let {
                scanCaches.add(it)
            }
        } else {
            // Collections.list copies the keys from the enumeration into a list before iterating.
            Collections.list(protocols.keys()).forEach {
                GNScanCacheManager.getCache(mac,it)?.let {
                    scanCaches.add(it)
                }
            }
        }
        return scanCaches
    }

    /**
     * One lookup per listed intention in list order; a repeated intention yields a repeated
     * result.
     */
    override fun getScanCache(mac: String, intention: List<String>): List<GNScanResult> {
        val scanCaches = ArrayList<GNScanResult>()
        intention.forEach {
            GNScanCacheManager.getCache(mac,it)?.let {
                scanCaches.add(it)
            }
        }
        return scanCaches
    }

    override fun getScanCacheWithIntention(intention: String): List<GNScanResult> {
        return GNScanCacheManager.getScanCacheWithIntention(intention)
    }

    override fun registerScanProtocol(protocol: GNScanAdvertiseProtocol) {
        // A protocol registered later with the same intention replaces the earlier one.
        protocols[protocol.getIntention()] = protocol
    }

    override fun clearCache(dn: String, intention: String) {
        GNScanCacheManager.clearCache(dn, intention)
    }

    override fun restart() {
        nextLayer.restart()
    }

    override fun getScanResultCache(address: String): List<ScanResult> {
        // An empty address returns the whole raw result cache instead of one device's results.
        if (address.isEmpty()) {
            return GNScanCacheManager.getScanRequest()
        }
        return GNScanCacheManager.getScanRequestByAddress(address)
    }

    /**
     * 第三方启动扫描
     */
    override fun startThirdScan(): Boolean {
        Log.d(TAG,"startThirdScan")
        return nextLayer.startThirdScan()
    }

    override fun isScanning(type: String): Boolean {
        Log.d(TAG,"isScanning:type($type)")
        // With an empty type only the lower layer's state counts; otherwise that type must also
        // still have a registered callback.
        return nextLayer.isScanning() && (type.isEmpty() || callbacks.containsKey(type))
    }

    override fun <T : GNScanResult> stopScan(callback: GNBleScanCallback<T>) {
        Log.d(TAG,"stopScan")
        // Only the first type mapped to this callback is stopped; an unregistered callback changes
        // nothing.
        for ((key, value) in callbacks) {
            if (value == callback) {
                stopScan(key)
                break
            }
        }
    }

    override fun stopScan(type: String) {
        if (type.isNotEmpty()){
            Log.d(TAG,"stopScan:type($type)")
        }
        // The removed callback is told it stopped, and its type leaves its intention's set.
        callbacks.remove(type)?.let {
            it.onStop()
            intentionType[it.getIntention()]?.remove(type)
        }
        // Intentions left with no types are pruned so onLeScan stops parsing for them;
        // ConcurrentHashMap allows removal while iterating.
        for ((key, value) in intentionType) {
            if (value.isEmpty()) {
                intentionType.remove(key)
            }
        }
        if (type.isNotEmpty()){
            Log.p(TAG, "has [${with(GNScanUtils) { callbacks.keys.toSimpleString() }}] callbacks and ${intentionType.size} types; delay isActive? ${ThreadHelper.isActive(ObjectTool.getIdentityHashCode(this))}")
        }
        // The delayed stop is scheduled only when no callbacks remain and ThreadHelper.isDeath is
        // true for this object's identity hash.
        if (callbacks.isEmpty() && ThreadHelper.isDeath(ObjectTool.getIdentityHashCode(this))) {
            Log.d(TAG, "启动回收线程,倒计时20s")
            // After 20 * 1000 = 20000 ms, ThreadHelper runs run(), which stops the lower layer.
            ThreadHelper.schedule(this, 20 * 1000L)
        }
    }

    override fun startScan(type: String, callback: GNBleScanCallback<GNScanResult>) {
        Log.d(TAG, "startScan:type($type)")
        // The pending delayed stop is cancelled first so it cannot end the scan being started
        // here.
        ThreadHelper.cancel(delayStopId)
        synchronized(callback) {
            // Reusing a type replaces its old callback without calling that callback's onStop.
            callbacks[type] = callback
            val set = intentionType.getOrPut(callback.getIntention()) { CopyOnWriteArraySet() }
            set.add(type)
            nextLayer.startScan()
        }
    }

    override fun run() {
        Log.d(TAG,"run")
        nextLayer.stopScan()
    }

    /**
     * Every callback is notified and then all are dropped at once.
     */
    override fun onStop() {
        Log.d(TAG,"onStop")
        callbacks.values.forEach {
            it.onStop()
        }
        callbacks.clear()
    }

    /**
     * Errors go to every callback, and all callbacks stay registered.
     */
    override fun onScanFailed(error: GNScanError) {
        Log.d(TAG,"onScanFailed")
        callbacks.values.forEach {
            it.onError(error)
        }
    }

    /**
     * Each raw result is cached even when nobody is listening. In that case stopScan("") removes
     * nothing but can schedule the delayed stop.
     */
    override fun onLeScan(scanResult: ScanResult) {
        ThreadHelper.runIO(Runnable {
            GNScanCacheManager.putCache(scanResult)
            if (callbacks.isEmpty()) {
                stopScan("")
                return@Runnable
            }
            //分发出去，异步执行
            for ((key, _) in intentionType) {
                protocols[key]?.let {
                    val result = it.parse(scanResult)
                    if (result != null) {
                        intentionType[result.getIntention()]?.forEach {
                            callbacks[it]?.let {
                                it.onLeScan(result)
                            }
                        }
                        if (result.intercept()){
                            return@Runnable
                        }
                    }
                }
            }
        })
    }

}
