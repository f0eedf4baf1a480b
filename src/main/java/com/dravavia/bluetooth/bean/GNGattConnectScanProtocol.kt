/*
 * Builds a GNGattConnectScanResult from each platform ScanResult and reports the same intention,
 * so this protocol and the connect-scan callback share one key.
 */
package com.dravavia.bluetooth.bean

import android.bluetooth.le.ScanResult

import com.dravavia.scan.protocol.GNScanAdvertiseProtocol

class GNGattConnectScanProtocol : GNScanAdvertiseProtocol {

    override fun getResult(scanResult: ScanResult): GNGattConnectScanResult {
        return GNGattConnectScanResult(scanResult)
    }

    override fun getIntention(): String {
        return GNGattConnectScanResult.INTENTION
    }

}
