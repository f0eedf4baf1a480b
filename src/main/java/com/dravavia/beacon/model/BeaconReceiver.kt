/*
 * Turns BLE scan results into beacon results for a ReceiverListener. The receiver registers itself
 * with GNScanWrapper when it is constructed, so getResult filters scans from then on. start and
 * stop control a scan under its own TAG, and results from that scan reach the listener through
 * onLeScan.
 */
package com.dravavia.beacon.model

import android.bluetooth.le.ScanResult

import cn.com.dravavia.utils.ThreadHelper

import com.dravavia.beacon.GNBlinkScanResult
import com.dravavia.beacon.utils.GNBeaconHelper
import com.dravavia.scan.GNScanWrapper
import com.dravavia.scan.protocol.GNScanAdvertiseProtocol

import kotlinx.coroutines.Dispatchers

class BeaconReceiver(private val mReceiverListener: ReceiverListener) : GNScanAdvertiseProtocol {

  private val TAG = "BeaconReceiver"

  init {
    GNScanWrapper.registerScanProtocol(this)
  }

  fun start() {
    // Starting does nothing while a scan under this TAG is running, so repeated sends share one
    // scan.
    if (GNScanWrapper.isScanning(TAG)) {
      return
    }

    GNScanWrapper.startScan(TAG, object : GNBeaconScanCallback() {
      override fun onLeScan(result: GNBlinkScanResult) {
        // The listener is called on the IO dispatcher rather than on the scan callback's thread.
        ThreadHelper.launch(Dispatchers.IO) {
          mReceiverListener.onReceiver(result)
        }
      }
    })
  }

  fun stop() {
    GNScanWrapper.stopScan(TAG)
  }

  // Only bull beacons are passed on, and only while the listener is waiting for replies
  override fun getResult(scanResult: ScanResult): GNBlinkScanResult? {
    if (mReceiverListener.needParse()) {
      val data = GNBeaconHelper.parseFromBytes(scanResult)
      if (data != null && data.isBullBeacon) {
        return data
      }
    }
    return null
  }


  override fun getIntention(): String {
    return "fast_config"
  }

  interface ReceiverListener {
    fun onReceiver(beacon: GNBlinkScanResult)
    fun needParse(): Boolean
  }
}
