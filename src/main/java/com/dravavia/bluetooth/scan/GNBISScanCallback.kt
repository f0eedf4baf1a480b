/*
 * Base callback for scan results of type GNBISScanResult, tagged with the intention
 * "BIS_SCAN_RESULT"; errors and stop notifications do nothing unless a subclass overrides them.
 */
package com.dravavia.bluetooth.scan

import com.dravavia.bluetooth.bean.GNBISScanResult
import com.dravavia.scan.bean.GNScanError
import com.dravavia.scan.protocol.GNBleScanCallback

/**
 *
 * @title 自定义扫描结果回调
 */
public abstract class GNBISScanCallback : GNBleScanCallback<GNBISScanResult> {

    override fun getIntention(): String {
        return "BIS_SCAN_RESULT"
    }

    override fun onError(errorCode: GNScanError) {

    }

    override fun onStop() {
    }

}
