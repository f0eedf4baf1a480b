/*
 * Contract for a platform scanner that supplies its filters and settings and starts or stops a
 * scan with a given callback.
 */
package com.dravavia.scan.layer

import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanSettings

internal interface GNScanProxyLayer {
    fun getFilter(): List<ScanFilter>
    fun getSetting(): ScanSettings

    fun startScan(callback: ScanCallback)
    fun stopScan(callback: ScanCallback)
}
