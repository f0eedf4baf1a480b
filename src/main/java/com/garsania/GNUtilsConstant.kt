/*
 * String keys shared by the bridge module: event-bus channel names, event payload field names, and
 * the field names of the location JSON.
 */
package com.garsania

object GNUtilsConstant {
    object EventKey {
        const val CLEAR_CACHE = "event_logout"
        const val EVENT_MESSAGE = "message"
        const val EVENT_TYPE = "type"
        const val EVENT_TYPE_WIFI_SSID = "network_wifissid"
        const val WIFI_SSID = "gn_utils_event_wifi_ssid"
    }

    const val KEY_LATITUDE = "latitude"
    const val KEY_LONGITUDE = "longitude"
}
