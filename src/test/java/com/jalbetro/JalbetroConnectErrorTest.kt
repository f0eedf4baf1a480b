/*
 * Uses a JalbetroBed to check that connectDevice resolves code 100 in two cases. The first is when
 * the product id argument is null. The second is when a device is in range but unknown to the
 * cloud, which also reports type "disconnect".
 */
package com.jalbetro

import com.dravavia.stubs.gatt.GattDevice
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JalbetroConnectErrorTest {
    /**
     * Each test builds its own bed and closes it in tearDown.
     */
    private val bed = JalbetroBed()

    @After
    fun tearDown() = bed.close()

    @Test
    fun missingArgumentOrUnknownDeviceResolvesCode100() {
        assertEquals(100, bed.call { bed.module.connectDevice(bed.two.mac, null, "penetrate", it) }.getInt("code"))
        // A device the cloud doesn't know gets no random: the connect fails.
        val stranger = GattDevice("C4:D5:E6:00:00:09", 10002)
        // The stranger is put in range but never added to the gateway's routes, so the cloud has
        // no record of it.
        GattDevice.start(bed.app, stranger)
        val failed = bed.connect(stranger)
        assertEquals(100, failed.getInt("code"))
        assertEquals("disconnect", failed.getString("type"))
    }
}
