package com.jalbetro

import com.facebook.react.bridge.JavaOnlyArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JalbetroAddDeviceTest {
    private val bed = JalbetroBed()

    @After
    fun tearDown() = bed.close()

    /** A device that connectDevice connected gets the notify's ack routed too, then adding connects the reset one. */
    @Test
    fun notifyAConnectedDeviceThenAddTheResetOne() {
        assertEquals(200, bed.connect(bed.one).getInt("code"))
        bed.module.notifyAddBleDeviceResult(bed.one.dn, 1.0)
        assertTrue(bed.packages.pump(2000) { bed.messages("device_notify").isNotEmpty() })
        assertEquals(bed.one.dn, bed.messages("device_notify")[0].getString("mac"))

        bed.module.addBleDevice("", JavaOnlyArray.of(10002.0))
        // The model's "connect" event carries {mac, pid} (connectDevice's own has an empty result).
        val adds = { bed.messages("connect").filter { it.opt("result") is String } }
        assertTrue(bed.packages.pump(8000) { adds().isNotEmpty() })
        val added = JSONObject(adds()[0].getString("result"))
        assertEquals(bed.two.dn, added.getString("mac"))
        assertEquals(10002, added.getInt("pid"))

        bed.module.notifyAddBleDeviceResult(bed.two.dn, 1.0)
        assertTrue(bed.packages.pump(2000) { bed.messages("device_notify").size == 2 })
        assertEquals(200, bed.messages("device_notify")[1].getInt("code"))
        assertEquals(1, bed.two.addResult)

        // Stopping the add disconnects the device being added, not the others.
        bed.module.stopAddBleDevice(bed.two.dn)
        bed.packages.pump(500)
        assertTrue(bed.module.isConnected(bed.one.mac))
        assertFalse(bed.module.isConnected(bed.two.mac))
    }

}
