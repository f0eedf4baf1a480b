package com.jalbetro

import com.facebook.react.bridge.Arguments
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JalbetroDirectTest {
    /**
     * JUnit builds a new instance for each test method, so every test gets a fresh bed with its
     * own devices and recorded messages.
     */
    private val bed = JalbetroBed()

    @After
    fun tearDown() = bed.close()

    /** "direct": the schema's Properties table encodes the value (cmd 2, encrypted), the ack (cmd 3) resolves, the report (cmd 1) is parsed back. */
    @Test
    fun directPropertyIsAckedAndReported() {
        // The connect and the later send both name the "direct" schema.
        val connected = bed.call { bed.module.connectDevice(bed.one.mac, bed.one.pid.toString(), "direct", it) }
        assertEquals(200, connected.getInt("code"))

        val properties = Arguments.makeNativeMap(mapOf("Properties" to mapOf("brightness" to 60.0)))
        val sent = bed.call { bed.module.sendMessageWithMac(bed.one.mac, "direct", properties, it) }
        assertEquals(200, sent.getInt("code"))
        // No pumping is done before this check, so the value, 60.0 in the map, must already be on
        // the stub as the single byte 60 once the send has settled with code 200.
        assertArrayEquals(byteArrayOf(60), bed.one.attributes[2])
        // The report arrives asynchronously, so the bed pumps for up to 2000 ms until a
        // "properties" message has been recorded.
        assertTrue(bed.packages.pump(2000) { bed.messages("properties").isNotEmpty() })
        assertEquals(60, bed.messages("properties")[0].getJSONObject("result").getInt("brightness"))
    }
}
