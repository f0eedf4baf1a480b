/*
 * Drives BleBTAgent through the shared bed and reads "connect" events from the LANBLE_MESSAGE
 * channel, where they accumulate in order. The test first adds an unknown product, then the reset
 * lamp, then connects the other lamp by pid and mac. At each step it checks isConnectedWithMac and
 * the reported dn.
 */
package cn.com.dravavia.ble

import com.dravavia.stubs.gatt.GattDevice
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.jalbetro.JalbetroBed
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** BleBTAgent as BlePackage creates it, over the stand-in GATT devices of product 10002 (the lamp). */
@RunWith(RobolectricTestRunner::class)
class BleBTAgentTest {
    private val bed = JalbetroBed()
    private val agent: BleBTAgent = bed.packages.module("BleBTAgent")

    @After
    fun tearDown() = bed.close()

    private fun events(type: String) = bed.packages.js.calls.filter { it.method == "emit" && it.args[0] == "LANBLE_MESSAGE" }
        .map { JSONObject(it.args[1].toString()) }.filter { it.optString("type") == type }

    /**
     * Counts the connect events first, so the event returned is the first one this add produced.
     * It fails if none arrives within 8000 ms.
     */
    private fun add(pid: Int): JSONObject {
        val before = events("connect").size
        agent.addBleDevice("", JavaOnlyArray.of(JavaOnlyMap.of("globalProductId", pid.toDouble())))
        assertTrue(bed.packages.pump(8000) { events("connect").size > before })
        return events("connect")[before]
    }

    @Test
    fun addsTheResetDeviceConnectsTheOtherAndAnUnknownProductFails() {
        // A reset device of a product the cloud has no schema for is found, but not connected.
        val stranger = GattDevice("C4:D5:E6:00:00:03", 4242)
        GattDevice.start(bed.app, stranger)
        assertEquals(100, add(4242).getInt("code"))
        assertFalse(agent.isConnectedWithMac(stranger.mac))

        // Only bed.two is picked up by this add, and the event reports its dn rather than its mac.
        val added = add(10002)
        assertEquals(200, added.getInt("code"))
        assertEquals(bed.two.dn, added.getString("mac"))
        assertTrue(agent.isConnectedWithMac(bed.two.mac))
        agent.stopAddBleDevice()

        agent.connectDeviceWithPid("10002", bed.one.mac)
        // By now there are three connect events: the failed add of 4242, the add of bed.two and
        // this connection.
        assertTrue(bed.packages.pump(5000) { events("connect").size == 3 })
        val connected = events("connect")[2]
        assertEquals(200, connected.getInt("code"))
        assertEquals(bed.one.dn, connected.getJSONObject("result").getJSONObject("data").getString("mac"))
        assertTrue(agent.isConnectedWithMac(bed.one.mac))

        // The disconnect event must arrive before isConnectedWithMac turns false.
        agent.disconnectWithMac(bed.one.mac)
        assertTrue(bed.packages.pump(2000) { events("disconnect").isNotEmpty() })
        assertFalse(agent.isConnectedWithMac(bed.one.mac))
    }
}
