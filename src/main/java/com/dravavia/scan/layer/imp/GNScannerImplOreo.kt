/*
 * Scans like the Lollipop version, but adds aggressive match mode to the low-latency settings and
 * keeps the inherited empty filter list.
 */
package com.dravavia.scan.layer.imp

import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanSettings

internal class GNScannerImplOreo : GNScannerImplLollipop()  {

    override fun getSetting(): ScanSettings {
        val builder = ScanSettings.Builder()
        builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
        builder.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
        return builder.build()
    }

    override fun getFilter(): List<ScanFilter> {
        return super.getFilter()
    }
}
