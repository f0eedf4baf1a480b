/*
 * Checks Wi-Fi provisioning over BLE at the smallest MTU. The stub device must receive the SSID
 * and password intact, and the token it returns must reach both the "config_setWIFI" message and
 * getDeviceToken.
 */
package com.jalbetro

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JalbetroWifiTest {
    private val bed = JalbetroBed()

    @After
    fun tearDown() = bed.close()

    /** At MTU 23 the encrypted Wi-Fi TLV goes out in several 16-byte packets that the device joins. */
    @Test
    fun wifiOverBleAtMtu23GivesTheTokenAndTheJoinResult() {
        // Set before the send, so the transfer has to be split to fit.
        bed.one.mtu = 23
        bed.module.sendWifiWithMac(bed.one.mac, "10002", "home-network-5G", "secret-pass")
        assertTrue(bed.packages.pump(8000) { bed.messages("config_success").isNotEmpty() })
        assertEquals("home-network-5G", bed.one.ssid)
        assertEquals("secret-pass", bed.one.password)
        val token = bed.messages("config_setWIFI")[0].getJSONObject("result").getString("token")
        // The token is checked twice: against the device's own token, and below against the copy
        // the module keeps by MAC.
        assertEquals(bed.one.token, token)
        assertEquals(token, bed.module.getDeviceToken(bed.one.mac))
    }
}
