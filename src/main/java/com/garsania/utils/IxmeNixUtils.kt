/*
 * Watches for network changes in two ways: a NetworkUtils status listener and a broadcast receiver
 * for connectivity actions. Both apply the same check and post the Wi-Fi SSID to React Native
 * through PostEventToRn only when the current network is Wi-Fi and the SSID differs from the last
 * one posted. This lets both be registered at once without sending the same SSID twice. Neither
 * registers itself, so the caller must register whichever one it uses.
 */
package com.garsania.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager

import com.blankj.utilcode.util.NetworkUtils

object IxmeNixUtils {
    /**
     * Holds the last SSID posted and is shared by both callbacks. It is never cleared on
     * disconnect, so reconnecting to the same network posts nothing.
     */
    private var currentSSID = ""

    val networkStatusChangedListener: NetworkUtils.OnNetworkStatusChangedListener=
        object: NetworkUtils.OnNetworkStatusChangedListener {
            override fun onDisconnected() {
            }

            override fun onConnected(networkType: NetworkUtils.NetworkType?) {
                if (networkType == NetworkUtils.NetworkType.NETWORK_WIFI ){
                    val newSSID = NetworkUtils.getSSID()
                    if (newSSID != currentSSID) {
                        currentSSID = newSSID
                        PostEventToRn.postWifiSSIDToRn(currentSSID)
                    }
                }
            }
        }

    val connectivityChangedReceiver: BroadcastReceiver =
        object: BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (ConnectivityManager.CONNECTIVITY_ACTION == intent?.action) {
                    if (NetworkUtils.getNetworkType() == NetworkUtils.NetworkType.NETWORK_WIFI) {
                        val newSSID = NetworkUtils.getSSID()
                        if (newSSID != currentSSID) {
                            currentSSID = newSSID
                            PostEventToRn.postWifiSSIDToRn(currentSSID)
                        }
                    }
                }
            }

        }


}
