/*
 * Tests the RTNGNUtil React module obtained from AppPackages by name. It covers key-value storage,
 * the app version and last known location, the Wi-Fi change event, settings intents and
 * keep-screen-on. It also covers SHA-256 password hashing, logout on cache clear, and share and
 * pay results. Promise results land in host.outcomes as strings such as "resolve:{...}", in the
 * order they settled. host.pump runs the looper until its condition holds or the time runs out.
 */
package com.garsania

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.provider.Settings
import android.view.WindowManager
import androidx.fragment.app.FragmentActivity
import com.dravavia.mggo.AppPackages
import com.blankj.utilcode.util.NetworkUtils
import com.garsania.utils.IxmeNixUtils
import com.jeremyliao.liveeventbus.LiveEventBus
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
class RTNGNUtilModuleTest {
    private val host = AppPackages()
    private val util: RTNGNUtilModule = host.module("RTNGNUtil")

    @Test
    fun storage() {
        util.saveString("blue", "theme")
        assertEquals("blue", util.getStringForKey("theme"))
        // A key never saved reads back as an empty string, not null.
        assertEquals("", util.getStringForKey("missing"))
    }

    @Test
    fun deviceInfoAndLocation() {
        assertEquals("1.0.0", util.getAppVersion())
        val manager = host.app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // The network provider is enabled and given a last known fix at 31.2, 121.5.
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER,
            Location(LocationManager.NETWORK_PROVIDER).apply { latitude = 31.2; longitude = 121.5 })
        util.startLocation(host.promise())
        // single() is read without pumping, so startLocation has settled its promise by the time
        // it returns.
        val json = JSONObject(host.outcomes.single().removePrefix("resolve:"))
        assertEquals(121.5, json.getDouble("longitude"), 0.0)
        assertEquals(31.2, json.getDouble("latitude"), 0.0)
    }

    @Test
    fun wifiChangeIsPostedOnce() {
        val posted = mutableListOf<JSONObject>()
        // observeForever needs no lifecycle owner, so every Wi-Fi post is collected for the whole
        // test.
        LiveEventBus.get(GNUtilsConstant.EventKey.WIFI_SSID, JSONObject::class.java).observeForever { posted.add(it) }
        // The active network is reported as connected Wi-Fi, which the module needs before it
        // reports an SSID.
        shadowOf(host.app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        val wifi = host.app.getSystemService(Context.WIFI_SERVICE) as WifiManager
        shadowOf(wifi).setConnectionInfo(WifiInfo.Builder().setSsid("home-ap".toByteArray()).build())
        // A new process: the listener that an earlier test's module left registered is gone.
        runCatching { NetworkUtils.unregisterNetworkStatusChangedListener(IxmeNixUtils.networkStatusChangedListener) }
        util.addOnWifiChangedListener()
        // Two connectivity broadcasts for the same SSID must still yield one post.
        repeat(2) { host.app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION)) }
        host.pump(300) { posted.isNotEmpty() }
        assertEquals(1, posted.size)
        // The post's type is "network_wifissid", and its message contains the SSID "home-ap".
        assertEquals("network_wifissid", posted[0].getString("type"))
        assertTrue(posted[0].getString("message").contains("home-ap"))
        // Unregisters the module's listener so it does not outlive the test.
        util.removeOnWifiChangedListener()
    }

    @Test
    fun systemSettingsAndScreenOn() {
        // "BLE" maps to the Bluetooth settings screen, and an unknown name such as "NOPE" falls
        // back to the general settings screen.
        util.openSystemSetting("BLE")
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(host.app).nextStartedActivity.action)
        util.openSystemSetting("NOPE")
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(host.app).nextStartedActivity.action)
        // An activity must exist for the keep-screen-on flag to be applied to its window.
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        util.setScreenAlwaysOn(true)
        host.pump(200)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
    }

    @Test
    fun passwordHashIsSha256Hex() {
        // The SHA-256 of "abc", written as lowercase hex.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", util.encryptShaPwd("abc"))
    }

    @Test
    fun clearCacheLogsOut() {
        val events = mutableListOf<String>()
        LiveEventBus.get("event_logout", String::class.java).observeForever { events.add(it) }
        util.clearCache()
        host.pump(200) { events.isNotEmpty() }
        // clearCache posts an empty string on "event_logout".
        assertEquals(listOf(""), events)
    }

    @Test
    fun shareAndPay() {
        util.shareWeChat("", host.promise())
        util.shareWeChat("hello", host.promise())
        util.shareQQ("https://example.com", host.promise())
        shadowOf(host.app.packageManager).installPackage(PackageInfo().apply { packageName = "com.tencent.mobileqq" })
        host.context.onHostResume(Robolectric.buildActivity(FragmentActivity::class.java).setup().get())
        util.shareQQ("https://example.com", host.promise())
        // The four shares settle in call order. The empty message is rejected first, then the
        // missing WeChat, then the missing QQ. After installing the QQ package and resuming a host
        // activity, the share succeeds. Codes travel as strings, "100" for failure and "200" for
        // success.
        assertEquals(listOf(
            "resolve:{\"code\":\"100\",\"message\":\"Message is empty\"}",
            "resolve:{\"code\":\"100\",\"message\":\"Wechat is uninstalled\"}",
            "resolve:{\"code\":\"100\",\"message\":\"QQ is uninstalled\"}",
            "resolve:{\"code\":\"200\",\"message\":\"success\"}"), host.outcomes)
        // A successful QQ share opens a system chooser.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(host.app).nextStartedActivity.action)

        util.alipay("app_id=1&method=alipay.trade.app.pay", "mggo", host.promise())
        // Waits up to 10 s for the fifth outcome, the pay result.
        assertTrue(host.pump(10_000) { host.outcomes.size == 5 })
        // The outcome itself is the failure message, and a settled pay call carries a
        // "resultStatus".
        assertTrue(host.outcomes.last(), host.outcomes.last().contains("resultStatus"))
    }
}
