/*
 * Callback contract that receives each scan result, the stop notice and scan failures.
 */
package com.dravavia.scan.callback

import android.bluetooth.le.ScanResult

import com.dravavia.scan.bean.GNScanError

interface GNScanListener {
    fun onLeScan(scanResult: ScanResult)
    fun onStop()
    fun onScanFailed(error: GNScanError)
}
