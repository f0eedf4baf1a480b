/*
 * Exposes device utilities to React Native under NAME by implementing the generated spec: MMKV
 * string storage, location, Wi-Fi SSID and frequency, app version, GPS state, password hashing,
 * system settings, keep-screen-on, sharing and Alipay payment. Construction registers the network
 * listener and connectivity receiver held in IxmeNixUtils. removeOnWifiChangedListener undoes
 * both, and both methods use the one NetworkUtils registration check to guard the pair.
 * Asynchronous results go back through a Promise: location resolves a JSON string, and Alipay
 * resolves a map built by getWritableMap on an IO coroutine.
 */
package com.garsania

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.provider.Settings
import android.view.WindowManager
import androidx.core.app.ActivityCompat
import cn.com.dravavia.utils.MMKVHelper
import cn.com.dravavia.utils.ThreadHelper
import cn.com.dravavia.utils.log.GNSmartLog
import com.alipay.sdk.app.PayTask
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.NetworkUtils
import com.blankj.utilcode.util.Utils
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.module.annotations.ReactModule
import com.garsania.GNUtilsConstant.EventKey
import com.garsania.GNUtilsConstant.KEY_LATITUDE
import com.garsania.GNUtilsConstant.KEY_LONGITUDE
import com.garsania.utils.GNSignUtil
import com.garsania.utils.IxmeNixUtils
import com.garsania.utils.LocationUtils
import com.garsania.utils.ShareUtils
import com.jeremyliao.liveeventbus.LiveEventBus
import kotlinx.coroutines.Dispatchers
import org.json.JSONObject

@ReactModule(name = RTNGNUtilModule.NAME)
class RTNGNUtilModule(reactContext: ReactApplicationContext) : NativeRTNGNUtilSpec(reactContext) {
    override fun getName(): String {
        return NAME
    }

    /**
     * A null key or value is stored as an empty string, so calling saveString(null, null) writes
     * "" under the "" key.
     */
    override fun saveString(value: String?, key: String?) {
        MMKVHelper.put(key ?: "", value ?: "")
    }

    override fun getStringForKey(key: String?): String {
        // A key that was never saved yields the "" default rather than null.
        return MMKVHelper.kv.decodeString(key ?: "", "") as String
    }

    override fun startLocation(promise: Promise?) {
        // Only a SecurityException, such as a missing location permission, is caught; it becomes a
        // null location, so the promise still resolves, with both coordinates set to 0.
        val location = try {
            LocationUtils.instance.getLocation()
        } catch (e: SecurityException) {
            null
        }
        val jsonObj = JSONObject()
        jsonObj.put(KEY_LONGITUDE, location?.longitude ?: 0)
        jsonObj.put(KEY_LATITUDE, location?.latitude ?: 0)
        // The resolved value is a serialized JSON string, not a map, so the JS side has to parse
        // it.
        promise?.resolve(jsonObj.toString())
    }

    override fun clearCache() {
        // The posted payload is empty; only the channel name tells subscribers what happened.
        LiveEventBus.get(EventKey.CLEAR_CACHE, String::class.java).post("")
    }

    /**
     * Registering here lets Wi-Fi changes be watched before JS calls addOnWifiChangedListener; the
     * guard inside makes that later call a no-op.
     */
    init {
        addOnWifiChangedListener()
    }

    override fun addOnWifiChangedListener() {
        // The listener check also guards the receiver, so repeated calls never register the
        // connectivity receiver twice.
        if (!NetworkUtils.isRegisteredNetworkStatusChangedListener(IxmeNixUtils.networkStatusChangedListener)) {
            NetworkUtils.registerNetworkStatusChangedListener(IxmeNixUtils.networkStatusChangedListener)
            IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION).let {
                Utils.getApp().registerReceiver(IxmeNixUtils.connectivityChangedReceiver, it)
            }
        }
    }

    override fun removeOnWifiChangedListener() {
        // The same guard means a second removal skips unregisterReceiver, which would otherwise
        // throw for a receiver that is not registered.
        if (NetworkUtils.isRegisteredNetworkStatusChangedListener(IxmeNixUtils.networkStatusChangedListener)) {
            NetworkUtils.unregisterNetworkStatusChangedListener(IxmeNixUtils.networkStatusChangedListener)
            Utils.getApp().unregisterReceiver(IxmeNixUtils.connectivityChangedReceiver)
        }
    }

    override fun getWifiSSID(): String {
        // On API levels above O (27 and up), the SSID is not readable without fine location
        // permission, so "" is returned early.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O
            && ActivityCompat.checkSelfPermission(Utils.getApp(), Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED
        ) {
            return ""
        }
        val wifiManager = Utils.getApp().applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // The BSSID is read only as a connection check before the SSID is asked from NetworkUtils.
        val bssid = wifiManager.connectionInfo.bssid

        // No BSSID means no Wi-Fi connection
        if (bssid.isNullOrBlank()) {
            return ""
        }
        return NetworkUtils.getSSID()
    }

    override fun getCurrentWifiFreq(): String {
        return try {
            val wifiManager = Utils.getApp().getSystemService(Context.WIFI_SERVICE) as WifiManager
            // WifiInfo reports the frequency in MHz; the number is returned as a string, and any
            // failure is reported as "-1".
            wifiManager.connectionInfo.frequency.toString()
        } catch (e: Exception) {
            "-1"
        }
    }

    override fun getAppVersion(): String {
        return AppUtils.getAppVersionName()
    }

    override fun encryptShaPwd(encryptValue: String?): String {
        // A null input is hashed as an empty string.
        return GNSignUtil.encryptPwd(encryptValue ?: "")
    }

    override fun openSystemSetting(action: String?) {
        // A null or unrecognised action keeps the general settings screen.
        var intent = Intent(Settings.ACTION_SETTINGS)
        when (action) {
            "WIFI" -> {
                intent.action = Settings.ACTION_WIFI_SETTINGS
            }
            "BLE" -> {
                intent.action = Settings.ACTION_BLUETOOTH_SETTINGS
            }
            "LOCATION" -> {
                intent.action = Settings.ACTION_LOCATION_SOURCE_SETTINGS
            }
            "NOTIFY" -> {
                // From O on, the app's notification page opens with the package extra; older
                // versions fall back to the app details page through a package: URI.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    intent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, Utils.getApp().packageName)
                    intent.putExtra(Settings.EXTRA_CHANNEL_ID, Utils.getApp().applicationInfo.uid)
                } else {
                    intent.data = Uri.parse("package:${Utils.getApp().packageName}")
                    intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                }
            }
        }
        try {
            // The activity is started from the application context rather than an activity, and
            // Android requires NEW_TASK for that; without it startActivity throws.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            Utils.getApp().startActivity(intent)
        } catch (e: RuntimeException) {
            e.printStackTrace()
            GNSmartLog.d("BaseNativePlugin", "openSystemSetting error")
        }
    }

    override fun setScreenAlwaysOn(enable: Boolean) {
        val name = name
        GNSmartLog.d(
            name,
            "setScreenAlwaysOn:enable($enable)"
        )
        // Window flags have to be changed on the main thread. Only the activity on top at that
        // moment is affected, and the call does nothing if there is none.
        ThreadHelper.runMain {
            val topActivity = ActivityUtils.getTopActivity()
                ?: return@runMain
            if (enable) {
                topActivity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            } else {
                topActivity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }
    }

    override fun isGPSEnabled(): Boolean {
        val locationManager = Utils.getApp().getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Only the GPS provider is checked, so network-based location being on still returns false
        // here.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }

    override fun shareWeChat(msg: String?, promise: Promise) {
        // ShareUtils receives the promise and settles it itself.
        ShareUtils.shareWechat(msg, promise)
    }

    override fun shareQQ(msg: String?, promise: Promise) {
        ShareUtils.shareQQ(msg, promise)
    }

    override fun alipay(order: String, scheme: String, promise: Promise) {
        // payV2 blocks until the payment flow ends, so it runs on the IO dispatcher, and the
        // promise is resolved from that background coroutine.
        ThreadHelper.launch(Dispatchers.IO) {
            val payTask = PayTask(currentActivity)
            var result: Map<String, String> = payTask.payV2(order, true)
            GNSmartLog.d("Alipay result: $result")
            promise.resolve(getWritableMap(result))
        }
    }

    /**
     * Copies each entry as a string, so a result such as {a=1} reaches JS as {a: "1"}, with every
     * value staying a string.
     */
    private fun getWritableMap(map: Map<String, String>): WritableMap {
        var writableMap: WritableMap = Arguments.createMap()
        for ((key, value) in map.entries) {
            writableMap.putString(key, value)
        }
        return writableMap
    }

    companion object {
        /**
         * Must match the name the JS spec uses and the name that RTNGNUtilPackage looks up.
         */
        const val NAME = "RTNGNUtil"
    }
}
