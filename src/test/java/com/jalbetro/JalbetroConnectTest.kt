/*
 * Walks one device through connect, a property write and disconnect using a JalbetroBed. The
 * connect resolves code 200 with type "connect", and the gateway then holds a key for the device's
 * dn. Brightness 80 is written as attribute 2 and comes back as a "properties" event. After
 * disconnectDevice, the module no longer reports the device connected.
 */
package com.jalbetro

import com.facebook.react.bridge.JavaOnlyMap
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JalbetroConnectTest {
    private val bed = JalbetroBed()

    @After
    fun tearDown() = bed.close()

    @Test
    fun connectAuthenticatesThenAPropertyIsAckedAndReported() {
        val connected = bed.connect(bed.one)
        assertEquals(200, connected.getInt("code"))
        assertEquals("connect", connected.getString("type"))
        // The handshake: the cloud confirmed the device's cipher and issued the key the link uses.
        assertTrue(bed.routes.keys.containsKey(bed.one.dn))
        assertTrue(bed.module.isConnected(bed.one.mac))

        // The schema encodes brightness as attribute 2; the ack resolves, the report is parsed back.
        val sent = bed.call { bed.module.sendMessageWithMac(bed.one.mac, "penetrate", JavaOnlyMap.of("brightness", 80.0), it) }
        assertEquals(200, sent.getInt("code"))
        // The device stored the written value under attribute 2 as the single byte 80.
        assertArrayEquals(byteArrayOf(80), bed.one.attributes[2])
        // The report arrives through the event bus after the ack, so it is polled for.
        assertTrue(bed.packages.pump(2000) { bed.messages("properties").isNotEmpty() })
        assertEquals(80, bed.messages("properties")[0].getJSONObject("result").getInt("brightness"))

        bed.module.disconnectDevice(bed.one.mac)
        // The disconnect completes asynchronously, so the looper runs before the state is read.
        bed.packages.pump(300)
        assertFalse(bed.module.isConnected(bed.one.mac))
    }
}
