/*
 * Callback contract receiving typed scan results, a stop notice and scan errors, plus
 * getIntention.
 */
package com.dravavia.scan.protocol

import com.dravavia.scan.bean.GNScanError
import com.dravavia.scan.bean.GNScanResult

/**
 * @Description 定义基本“扫描动作”
 */
interface GNBleScanCallback<T: GNScanResult>: GNBleScanType {

    fun onLeScan(result: T)

    fun onStop()

    fun onError(errorCode: GNScanError)
}
