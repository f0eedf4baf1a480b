/*
 * Wraps BLE results or JSON payloads in an Event that carries the bus event name and a type, then
 * posts it as JSON on the shared BLE event key. The public senders differ only in the type they
 * attach: one given by the caller, the GATT type or the scan type.
 */
package com.dravavia.gatt.helper

import cn.com.dravavia.utils.toJson
import com.dravavia.bluetooth.GnBle
import com.dravavia.gatt.Log
import com.dravavia.gatt.listener.GnBleResult
import com.jeremyliao.liveeventbus.LiveEventBus
import org.json.JSONObject

object GnGattEventHelper {
    /**
     * toJson serializes the whole object, so these field names become the keys of the posted JSON.
     */
    data class Event<T>(val message: T, val event: String, val type: String)

    private const val TAG = "GattEvent"
    private const val SCAN_EVENT_TYPE = "LANBLE_SCAN_MESSAGE"
    private const val GATT_EVENT_TYPE = "LANBLE_BLUEOOTHT_MESSAGE"

    fun <T> sendEvent(event: GnBleResult<T>, type: String, src: String) {
        Log.d(TAG, "sendEvent:$event to $type for $src ")
        sendEvent(Event(event, GnBle.bleEventName, type))
    }

    fun <T> sendGattEvent(event: GnBleResult<T>, src: String) {
        Log.d(TAG, "sendGattEvent:$event for $src ")
        sendEvent(Event(event, GnBle.bleEventName, GATT_EVENT_TYPE))
    }

    fun sendGattEvent(event: JSONObject, src: String) {
        Log.d(TAG, "sendGattEvent:$event for $src ")
        sendEvent(Event(event, GnBle.bleEventName, GATT_EVENT_TYPE))
    }

    fun sendScanEvent(event: JSONObject) {
        Log.d(TAG, "sendGattEvent:$event")
        sendEvent(Event(event, GnBle.bleEventName, SCAN_EVENT_TYPE))
    }

    // Posts the event as JSON on the BLE event bus key
    private fun <T> sendEvent(event: Event<T>) {
        // The key and event name are read from GnBle on every send, not cached.
        val bleEventKey = GnBle.bleEventKey
        val json = event.toJson()
        LiveEventBus.get(bleEventKey, JSONObject::class.java).post(json)
    }

}
