package cn.com.dravavia.ble

import com.facebook.react.bridge.JavaOnlyMap
import com.jalbetro.JalbetroBed
import org.json.JSONObject
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock

/** BleBTAgent's messages to a connected stand-in lamp (product 10002), as BlePackage creates the module. */
@RunWith(RobolectricTestRunner::class)
class BleBTAgentMessageTest {
    private val bed = JalbetroBed()
    private val agent: BleBTAgent = bed.packages.module("BleBTAgent")

    @After
    fun tearDown() = bed.close()

    private fun events(type: String) = bed.packages.js.calls.filter { it.method == "emit" && it.args[0] == "LANBLE_MESSAGE" }
        .map { JSONObject(it.args[1].toString()) }.filter { it.optString("type") == type }

    @Test
    fun aPropertyIsAckedAndReportedTheAddResultWifiAndVersionReachTheDevice() {
        agent.connectDeviceWithMac(bed.one.mac)
        assertTrue(bed.packages.pump(5000) { events("connect").any { it.getInt("code") == 200 } })

        // The thing model encodes brightness as attribute 2 (TLV 08, cmd 0x0D); the 0x0E ack resolves,
        // the device's report (cmd 1) reaches JS as "propertie".
        val sent = bed.call { agent.sendBubblingMessageWith(bed.one.mac, JavaOnlyMap.of("brightness", 80.0), it) }
        assertEquals(200, sent.getInt("code"))
        assertArrayEquals(byteArrayOf(80), bed.one.attributes[2])
        assertTrue(bed.packages.pump(2000) { events("propertie").isNotEmpty() })
        assertEquals(80, events("propertie")[0].getJSONObject("result").getJSONObject("data").getInt("brightness"))

        agent.notifyAddBleDeviceResult(bed.one.mac, 1)
        assertTrue(bed.packages.pump(2000) { events("device_notify").isNotEmpty() })
        assertEquals(200, events("device_notify")[0].getInt("code"))
        assertEquals(1, bed.one.addResult)

        // Wi-Fi goes over the BLE Wi-Fi protocol (its connect joins the link: a moment after the first
        // one, or the SDK takes it for a repeat); the promise settles with the token both sides derive.
        ShadowSystemClock.advanceBy(Duration.ofMillis(200))
        val wifi = bed.call { agent.sendWifiWithMac(bed.one.mac, "home-5G", "secret-pass", it) }
        assertEquals(200, wifi.getInt("code"))
        assertEquals("home-5G", bed.one.ssid)
        assertEquals(bed.one.token, wifi.getJSONObject("result").getJSONObject("data").getString("token").uppercase())

        // The firmware version (0x20 → 0x21: model type, version).
        val firmware = bed.call { agent.getDeviceFirmwareVersionWithMac(bed.one.mac, it) }.getJSONObject("result").getJSONObject("data")
        assertEquals("1.0.0_0000", firmware.getJSONArray("version").getString(0))
        // No mac: answered at once.
        assertEquals(100, bed.call { agent.getDeviceFirmwareVersionWithMac(null, it) }.getInt("code"))
    }

    @Test
    fun anEmptyParameterMapOrNoMacIsAnsweredWithCode100() {
        assertEquals(100, bed.call { agent.sendBubblingMessageWith(bed.one.mac, JavaOnlyMap(), it) }.getInt("code"))
        assertEquals(100, bed.call { agent.sendBubblingMessageWith(null, JavaOnlyMap.of("brightness", 80.0), it) }.getInt("code"))
    }
}
