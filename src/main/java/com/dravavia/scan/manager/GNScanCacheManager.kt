/*
 * Keeps two in-memory LRU caches: GNScanResult entries keyed by a name derived from an address
 * plus an intention string, and raw ScanResult entries keyed by hash code. Reads through getCache
 * drop entries older than MAX_VALIDITY_TIME, while getFastCache and the snapshot queries return
 * entries whatever their age.
 */
package com.dravavia.scan.manager

import android.bluetooth.le.ScanResult
import android.util.LruCache

import com.dravavia.bluetooth.utils.BleUtils
import com.dravavia.scan.Log
import com.dravavia.scan.bean.GNScanResult

/**
 * Caches scan results keyed by device name and intention, plus raw scan results.
 */
object GNScanCacheManager {

    private const val TAG = "[cache]"
    // Cached results older than this (ms) are treated as invalid
    private const val MAX_VALIDITY_TIME = 30 * 1000
    /**
     * Holds at most 128 results; the default entry size is one, so a 129th put evicts the least
     * recently used entry.
     */
    private val manager: LruCache<String, GNScanResult> = LruCache(128)
    private val scanCache: LruCache<Int, ScanResult> = LruCache(64)


    fun putCache(cache: GNScanResult) {
        val deviceName = cache.deviceName
        val intention = cache.getIntention()
        manager.put(getKey(deviceName, intention), cache)
    }

    fun getCache(mac: String, intention: String): GNScanResult? {
        val result = getValue(getKey(mac, intention))
        Log.d(
            TAG,
            "get cache for mac($mac) intention($intention) result($result)"
        )
        return result
    }

    private fun getValue(key: String): GNScanResult? {
        val result = manager[key] ?: return null
        val currentTime = System.currentTimeMillis()
        // Example: a scanTime 31000 ms ago gives offsetTime 31000 > 30000, so the entry is removed
        // and null returned.
        val offsetTime = currentTime - result.scanTime
        if (offsetTime > MAX_VALIDITY_TIME) {
            Log.d(TAG, "cache is invalid")
            manager.remove(key)
            return null
        }
        return result
    }

    /**
     * Writes pass deviceName and reads pass a mac, so an entry is found only if
     * BleUtils.toDeviceName maps both to the same string.
     */
    private fun getKey(deviceMac: String, cache: String): String {
        val deviceName = BleUtils.toDeviceName(deviceMac)
        return "$deviceName:$cache"
    }

    fun clearCache(mac: String, intention: String) {
        manager.remove(getKey(mac, intention))
    }

    fun getScanCacheWithIntention(intention: String): List<GNScanResult> {
        if (intention.isBlank()) {
            return listOf()
        }
        val snapshot = manager.snapshot()
        // Matches a substring anywhere in the key, so an intention that also occurs in the name
        // part matches as well.
        val matched = snapshot.filterKeys {
            it.contains(intention)
        }
        return matched.values.toList()
    }

    internal fun getFastCache(address: String?, intention: String): GNScanResult? {
        if (address == null || address.isBlank()) {
            return null
        }
        // Reads the cache directly, without getValue's age check or removal.
        return manager[getKey(address, intention)]
    }

    fun putCache(cache: ScanResult): Boolean {
        // Returns true only when no entry with this hash code exists; otherwise the stored result
        // stays unchanged.
        val sourceCache = scanCache[cache.hashCode()]
        if (sourceCache == null) {
            scanCache.put(cache.hashCode(), cache)
            return true
        }
        return false
    }

    fun getScanRequest(): List<ScanResult> {
        val snapshot = scanCache.snapshot()
        return snapshot.values.toMutableList()
    }

    fun getScanRequestByAddress(address: String): List<ScanResult> {
        val snapshotDeviceName = BleUtils.toDeviceName(address)
        val results = scanCache.snapshot().values
        val matched = mutableListOf<ScanResult>()
        results.forEach {
            val name = BleUtils.toDeviceName(it.device.address)
            if (name == snapshotDeviceName) matched.add(it)
        }
        return matched
    }
}
