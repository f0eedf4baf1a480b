/*
 * Binds a scan callback to connect-scan results by returning that result type's intention string.
 */
package com.dravavia.bluetooth.bean

import com.dravavia.scan.protocol.GNBleScanCallback

/**
 * 连接扫描callback
 *
 */
abstract class GNGattConnectScanCallback : GNBleScanCallback<GNGattConnectScanResult> {
    override fun getIntention(): String {
        return GNGattConnectScanResult.INTENTION
    }
}
