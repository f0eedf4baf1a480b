package com.melsarel

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MelsarelConnectionTest {
    private val bed = MelsarelTestBed()

    @After
    fun tearDown() = bed.close()

    @Test
    fun theProvisioningLinkStaysAndAnEmptyAddressFails() {
        val (one, two) = bed.servers.meshNodes
        bed.networkWithNodes(one.mac, two.mac)
        val results = mutableListOf<JSONObject>()
        bed.module.connectMeshDeviceWithMac("", bed.promise(results))
        assertEquals(100, results.single().getInt("code"))
        assertTrue(bed.module.isConnected())
    }
}
