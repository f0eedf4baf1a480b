package com.dravavia.beacon.model

import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.os.ParcelUuid

import cn.com.dravavia.utils.ThreadHelper

import com.dravavia.beacon.BeaconStatusListener

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay

/**
 * One beacon to advertise: its settings and data, and the platform callback that reports to a
 * [BeaconStatusListener]. Android gives no callback when an advertisement's timeout ends it, so
 * [onSendFinish] runs once, [AdvertiseSettings.getTimeout] ms after the start succeeded, or when
 * the advertising is stopped, whichever comes first.
 */
class GNSendBeacon private constructor(
    val settings: AdvertiseSettings,
    val advertiseData: AdvertiseData,
    val scanResponse: AdvertiseData?,
    private val listener: BeaconStatusListener?
) {
    private val finished = AtomicBoolean(false)
    private var timeoutId = 0

    val advertisingCallback: AdvertiseCallback = object : AdvertiseCallback() {
        override fun onStartSuccess(settingsInEffect: AdvertiseSettings?) {
            if (settings.timeout > 0) {
                timeoutId = ThreadHelper.launch(Dispatchers.IO) {
                    delay(settings.timeout.toLong())
                    onSendFinish()
                }
            }
            listener?.onSendSuccess()
        }

        override fun onStartFailure(errorCode: Int) {
            finished.set(true)
            listener?.onSendFail(errorCode)
        }
    }

    fun onSendFinish() {
        if (finished.compareAndSet(false, true)) {
            if (timeoutId != 0) ThreadHelper.cancel(timeoutId)
            listener?.onSendFinish()
        }
    }

    class AdvertiseSettingsBuilder {
        private val builder = AdvertiseSettings.Builder()

        /** 0 advertises until stopped; at most 180000 ms. */
        fun setTimeout(timeout: Int) = apply { builder.setTimeout(timeout) }

        fun setAdvertiseMode(mode: Int) = apply { builder.setAdvertiseMode(mode) }

        fun build(): AdvertiseSettings = builder.build()
    }

    /** The frame goes out as service UUIDs alone: no device name or Tx power takes its bytes. */
    class AdvertiseDataBuilder {
        private val builder = AdvertiseData.Builder()

        fun addServiceUuid(uuid: ParcelUuid) = apply { builder.addServiceUuid(uuid) }

        fun build(): AdvertiseData = builder.build()
    }

    class Builder {
        private var settings: AdvertiseSettings = AdvertiseSettings.Builder().build()
        private var advertiseData: AdvertiseData = AdvertiseData.Builder().build()
        private var callback: BeaconStatusListener? = null

        fun setAdvertiseData(data: AdvertiseData) = apply { advertiseData = data }

        fun setCallback(listener: BeaconStatusListener) = apply { callback = listener }

        fun setAdvertiseSettings(advertiseSettings: AdvertiseSettings) = apply { settings = advertiseSettings }

        fun build() = GNSendBeacon(settings, advertiseData, null, callback)
    }
}
