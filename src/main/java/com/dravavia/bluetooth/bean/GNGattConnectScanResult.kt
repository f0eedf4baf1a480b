/*
 * Connect-scan result that wraps a ScanResult with no extra fields and, unlike the BIS result,
 * returns false from intercept.
 */
package com.dravavia.bluetooth.bean

import android.bluetooth.le.ScanResult

import com.dravavia.scan.bean.GNScanResult

/**
 * 连接扫描
 *
 * Desc : 连接扫描结果
 */
class GNGattConnectScanResult(scanResult: ScanResult): GNScanResult(scanResult) {

    override fun getIntention() = INTENTION

    override fun intercept() = false

    companion object {
        const val INTENTION = "GNGattConnect"
    }
}
