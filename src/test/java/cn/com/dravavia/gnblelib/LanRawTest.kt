/*
 * Sends a raw hex message to a connected gateway, checking both the promise reply and the
 * RECEIVER_BT_MESSAGE event. It then clears the gateway's sub-devices and checks the clear's
 * promise result.
 */
package cn.com.dravavia.gnblelib

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LanRawTest {

    @Test
    fun rawMessageToASubDeviceThenClearAll() {
        val b = LanBench()
        val mac = b.device.mac
        b.module.connectGateway(mac)
        assertTrue(run(5000) { b.connected() == 1 })
        // Re-reads every emit on each call, so events that arrive while later polls run are seen.
        fun received() = b.p.js.calls.filter { it.method == "emit" && it.args[0] == "RECEIVER_BT_MESSAGE" }.map { JSONObject(it.args[1].toString()) }

        b.module.sendMessage(mac, "36A1B2C3D4E501A5", b.p.promise())
        assertTrue(run(3000) { b.p.outcomes.size == 1 })
        val reply = JSONObject(b.p.outcomes[0].removePrefix("resolve:"))
        assertEquals(0, reply.getInt("code"))
        // The reply's data is the sent hex without its first byte, compared upper-cased.
        assertEquals("A1B2C3D4E501A5", reply.getString("data").uppercase())
        assertEquals(mac, received().single().getString("mac"))

        b.module.clearAllDevice(mac, b.p.promise())
        // Promise outcomes accumulate across calls, so the clear's result is the second entry.
        assertTrue(run(3000) { b.p.outcomes.size == 2 })
        assertEquals(b.device.deviceName + "0400000101", JSONObject(b.p.outcomes[1].removePrefix("resolve:")).getString("data").uppercase())
        // The gateway holds no sub-devices once the clear has resolved.
        assertTrue(b.device.subDevices.isEmpty())
    }
}
