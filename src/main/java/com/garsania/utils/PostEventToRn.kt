package com.garsania.utils

import com.jeremyliao.liveeventbus.LiveEventBus

import org.json.JSONObject

 object PostEventToRn{

    fun postWifiSSIDToRn(ssid: String){
        val data = genWifiSSIDData(ssid)
        // Subscribers must use this exact key and the JSONObject type to receive the event.
        LiveEventBus.get("gn_utils_event_wifi_ssid", JSONObject::class.java).post(data)
    }

    private fun genWifiSSIDData(ssid: String): JSONObject{
        return JSONObject().apply {
            // Payload shape: {"type": "network_wifissid", "message": <ssid>}.
            put("type", "network_wifissid")
            put("message", ssid)
        }
    }


}
