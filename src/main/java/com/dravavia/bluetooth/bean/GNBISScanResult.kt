/*
 * Wraps a platform ScanResult with device fields such as MAC, code, pid, reset and mesh flags, and
 * tags it with its own intention string.
 */
package com.dravavia.bluetooth.bean

import android.bluetooth.le.ScanResult

import cn.com.dravavia.utils.ObjectTool

import com.dravavia.scan.bean.GNScanResult

class GNBISScanResult(
    scanResult: ScanResult,
    val address: String,
    val mac: String,
    val code: String,
    val pid: Int,
    val isSetNet: Int,
    val isReset: Int,
    val productId: Int,
    val hasMeshBeacon: Int,
    val supportMesh: Int = 0,
): GNScanResult(scanResult){

    val devicename = deviceName

    // 是否可以添加设备
    val canAddDevice: Boolean
        get() = isReset == 1

    override fun toString(): String {
        return ObjectTool.stringify(this)
    }

    override fun getIntention() = INTENTION

    override fun intercept() = true

    companion object {
        /**
         * ConnectDevice reads cached results for an address by this key through
         * GNScanWrapper.getScanCache.
         */
        const val INTENTION = "BIS_SCAN_RESULT"
    }
}
