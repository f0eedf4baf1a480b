/*
 * Sends beacon protocols by BLE advertising and matches their replies from one shared scan.
 * sendProtocol stops any earlier advertisement under the same key, starts the BeaconReceiver scan,
 * advertises through GNBeaconProxyLayer and keeps the entry in mBeaconList until it fails,
 * finishes, is answered or is stopped. While any entry is pending, needParse lets scan results
 * through to onReceiver, which offers each one to every pending protocol.
 */
package com.dravavia.beacon.layer

import android.bluetooth.le.AdvertiseSettings

import cn.com.dravavia.utils.ObjectTool

import com.dravavia.beacon.BeaconCallback
import com.dravavia.beacon.BeaconStatusListener
import com.dravavia.beacon.GNBlinkScanResult
import com.dravavia.beacon.Log
import com.dravavia.beacon.model.BeaconReceiver
import com.dravavia.beacon.model.GNSendBeacon
import com.dravavia.beacon.protocol.GNBeaconCmd
import com.dravavia.beacon.protocol.GNBeaconProtocol

import java.util.concurrent.ConcurrentHashMap

import org.json.JSONObject

class GNBeaconTransmissionLayer : BeaconReceiver.ReceiverListener {
  /**
   * Result codes given to BeaconCallback.call: SEND_FAIL on failure, SEND_SUCCESS on a send with
   * no reply expected or on each parsed reply, SEND_FINISH when advertising ends while the entry
   * is still pending.
   */
  companion object {
    const val SEND_FAIL = 100
    const val SEND_SUCCESS = 200
    const val SEND_FINISH = 300
  }

  private val TAG: String = this::class.java.simpleName
  private val receiver = BeaconReceiver(this)
  /**
   * Pending protocols by protocol.key; there is at most one per key, since sendProtocol replaces
   * an earlier one.
   */
  private val mBeaconList = ConcurrentHashMap<String, ProtocolWrapper>()
  private val nextLayer: GNBeaconProxyLayer = GNBeaconProxyLayer()

  fun sendProtocol(protocol: GNBeaconProtocol, callback: BeaconCallback?) {
    Log.d(TAG, "sendProtocol:${protocol.TAG}")
    nextLayer.stopAdvertising(mBeaconList.remove(protocol.key)?.beacon)

    receiver.start()
    // These flags catch a failure reported during startAdvertising itself, before the entry is
    // stored: SEND_FAIL is still delivered and the entry is never added.
    var registered = false
    var failedEarly = false
    val beacon = sendServiceUUID(protocol, object : BeaconStatusListener {
      override fun onSendSuccess() {
        Log.d(TAG, "onSendSuccess-->${protocol.responseAttrType}")
        // Protocols that expect a reply stay pending here and are completed from onReceiver
        // instead.
        if (protocol.responseAttrType == GNBeaconCmd.NO_CALLBACK) {
          callback?.call(SEND_SUCCESS, null)
          mBeaconList.remove(protocol.key)
        }
      }

      override fun onSendFail(error: Int) {
        Log.d(TAG, "onSendFail-->${protocol.responseAttrType} with $error")
        // Failure is reported only while the entry is still pending or not yet registered, so a
        // protocol already finished or stopped gets no SEND_FAIL.
        if (mBeaconList.containsKey(protocol.key) || !registered) {
          callback?.call(SEND_FAIL, null)
        }
        if (!registered) {
          failedEarly = true
        }
        mBeaconList.remove(protocol.key)
      }

      override fun onSendFinish() {
        Log.d(TAG, "onSendFinish-->${protocol.responseAttrType}")
        // SEND_FINISH reaches the callback only if the entry is still in the map, so a protocol
        // already answered or stopped gets none.
        mBeaconList.remove(protocol.key)?.call(SEND_FINISH, null)
      }
    })
    if (!failedEarly) {
      mBeaconList[protocol.key] = ProtocolWrapper(beacon, protocol, callback)
    }
    registered = true
  }

  private fun sendServiceUUID(protocol: GNBeaconProtocol, callback: BeaconStatusListener): GNSendBeacon {
    Log.d(TAG, "sendServiceUUID:protocol(${protocol.TAG})" +
        " duration(${protocol.duration})");
    val settings = GNSendBeacon.AdvertiseSettingsBuilder()
        .setTimeout(protocol.duration)
        .setAdvertiseMode(protocol.mode)
        .build()

    val beacon = GNSendBeacon.Builder()
        .setAdvertiseData(protocol.advertisingData)
        .setCallback(callback)
        .setAdvertiseSettings(settings)
        .build()
    nextLayer.startAdvertising(beacon)
    return beacon
  }

  override fun onReceiver(beacon: GNBlinkScanResult) {
    // A single scan result may yield data for several pending protocols, and ConcurrentHashMap
    // allows removing entries during this forEach.
    mBeaconList.values.forEach { wrapper ->
      val (finish, data) = wrapper.protocol.parseReceiver(beacon)
      if (data != null) {
        wrapper.call(SEND_SUCCESS, data)
      }
      if (finish) {
        mBeaconList.remove(wrapper.protocol.key)
      }
    }
  }

  /**
   * Read by BeaconReceiver.getResult to skip parsing when nothing is pending.
   */
  override fun needParse(): Boolean = mBeaconList.isNotEmpty()

  fun release() {
    mBeaconList.clear()
    receiver.stop()
  }

  fun stopDiscovery(cmd: GNBeaconCmd) {
    Log.d(TAG, "stopDiscovery($cmd)")
    // Keys have the form "tag,cmd", so matching the suffix selects every protocol for this command
    val endKey = ",${cmd.cmd}"
    // For example, cmd.cmd 5 gives ",5", which matches "a,5" but not "a,15".
    mBeaconList.keys.forEach { key ->
      if (key.endsWith(endKey)) {
        Log.d(TAG, "stopAdvertising:key($key)")
        nextLayer.stopAdvertising(mBeaconList.remove(key)?.beacon)
      }
    }
    Log.d(TAG, "剩余Advertising:" + ObjectTool.stringify(mBeaconList.keys().toList()))
    // Once nothing is pending, release clears the map and stops the scan.
    if (mBeaconList.isEmpty()) {
      release()
    }
  }

  private fun getKey(tag: String, cmd: Int): String {
    return "$tag,$cmd"
  }

  private data class ProtocolWrapper(
      val beacon: GNSendBeacon,
      val protocol: GNBeaconProtocol,
      val callback: BeaconCallback?
  ) {
    fun call(code: Int, data: JSONObject?) {
      callback?.call(code, data)
    }
  }

  /**
   * Matches any key beginning with deviceName, so "dev" matches both "dev,3" and "devA,3"; it
   * stops their advertising and stops scanning once none remain.
   */
  fun stopAdvertising(deviceName: String) {
    mBeaconList.keys.forEach { key ->
      if (key.startsWith(deviceName)) {
        Log.d(TAG, "stopAdvertising:key($key)")
        nextLayer.stopAdvertising(mBeaconList.remove(key)?.beacon)
      }
    }
    if (mBeaconList.isEmpty()) {
      release()
    }
  }

}
