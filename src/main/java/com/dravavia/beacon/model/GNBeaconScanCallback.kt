/*
 * Base scan callback for GNBlinkScanResult: it logs errors under "[scan]", ignores stop, reports
 * intention "fast_config", and leaves the remaining callbacks to subclasses.
 */
package com.dravavia.beacon.model

import com.dravavia.beacon.GNBlinkScanResult
import com.dravavia.beacon.Log
import com.dravavia.scan.bean.GNScanError
import com.dravavia.scan.protocol.GNBleScanCallback

abstract class GNBeaconScanCallback : GNBleScanCallback<GNBlinkScanResult> {
    override fun onError(errorCode: GNScanError) {
        Log.d("[scan]" , "onError:errorCode($errorCode)")
    }

    override fun onStop() {
    }

    override fun getIntention(): String {
        return "fast_config"
    }

}
