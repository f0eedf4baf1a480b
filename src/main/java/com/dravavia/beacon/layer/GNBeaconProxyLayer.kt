/*
 * Forwards beacon advertising start and stop to the platform's BluetoothLeAdvertiser, taking
 * settings, data, scan response and callback from a GNSendBeacon. The advertiser is looked up on
 * every access, so it follows the current Bluetooth state. When the advertiser is missing,
 * startAdvertising reports the custom code 6 through the beacon's own callback instead of calling
 * the platform. Stopping passes the same callback object that started the advertising. It then
 * tells any non-null beacon it has finished, even when no advertiser is available.
 */
package com.dravavia.beacon.layer

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.BluetoothLeAdvertiser

import com.dravavia.beacon.Log
import com.dravavia.beacon.model.GNSendBeacon
import com.dravavia.bluetooth.utils.BleUtils

/**
 * 直接把[BluetoothLeAdvertiser]的相关接口代理到这边
 */
class GNBeaconProxyLayer {

    private val adapter get() = BluetoothAdapter.getDefaultAdapter().bluetoothLeAdvertiser


    fun startAdvertising(beacon: GNSendBeacon) {
        Log.d(TAG, "startAdvertising ${BleUtils.getDeviceInfo()}")
        // Read once into a local so the null check and the start call see the same advertiser.
        val adapter = this.adapter
        if (adapter == null) {
            Log.d(TAG, "adapter is null")
            beacon.advertisingCallback.onStartFailure(ADVERTISE_FAILED_NO_ADAPTER)
            return
        }
        adapter.startAdvertising(
            beacon.settings,
            beacon.advertiseData,
            beacon.scanResponse,
            beacon.advertisingCallback
        )
    }

    fun stopAdvertising(beacon: GNSendBeacon?) {
        if (beacon == null) {
            return
        }
        // The platform identifies which advertising to stop by callback instance, so this must be
        // the object that was passed to startAdvertising.
        adapter?.stopAdvertising(beacon.advertisingCallback)
        beacon.onSendFinish()
    }

    companion object{
        /**
         * Bluetooth LE advertising operation succeeded.
         */
        const val ADVERTISE_SUCCESS = 0

        /**
         * Advertising data is too large.
         */
        const val ADVERTISE_FAILED_DATA_TOO_LARGE = AdvertiseCallback.ADVERTISE_FAILED_DATA_TOO_LARGE

        /**
         * Advertising failed because there are too many advertisers.
         */
        const val ADVERTISE_FAILED_TOO_MANY_ADVERTISERS = AdvertiseCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS

        /**
         * Advertising failed because same instance is already started.
         */
        const val ADVERTISE_FAILED_ALREADY_STARTED = AdvertiseCallback.ADVERTISE_FAILED_ALREADY_STARTED

        /**
         * Advertising failed due to an internal error.
         */
        const val ADVERTISE_FAILED_INTERNAL_ERROR = AdvertiseCallback.ADVERTISE_FAILED_INTERNAL_ERROR

        /**
         * Platform doesn't support BLE advertising.
         */
        const val ADVERTISE_FAILED_FEATURE_UNSUPPORTED = AdvertiseCallback.ADVERTISE_FAILED_FEATURE_UNSUPPORTED

        /**
         * Beacon的自定义错误
         */
        const val ADVERTISE_FAILED_NO_ADAPTER = 6 //适配器没打开。（手机蓝牙没打开）

        private const val TAG = "BeaconProxy"
    }
}
