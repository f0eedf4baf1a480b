/*
 * Covers the Melsarel connection paths after two nodes are provisioned. The test reuses a
 * provisioning link, disconnects everything, and then connects the other node through a scan. Each
 * promise appends to one shared results list, so the expected list size marks which call has
 * settled.
 */
package com.melsarel

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
    fun connectAfterProvisioningDisconnectThenConnectAnotherNode() {
        val (one, two) = bed.servers.meshNodes
        bed.networkWithNodes(one.mac, two.mac)
        val results = mutableListOf<JSONObject>()
        // With an empty MAC the promise settles at once with code 100. single() also shows that
        // nothing else has settled yet.
        bed.module.connectMeshDeviceWithMac("", bed.promise(results))
        assertEquals(100, results.single().getInt("code"))
        // The provisioning links stay: connecting one of them again settles with that node.
        assertTrue(bed.pumpUntil(1000) { bed.module.isConnectedWithMac(one.mac) })
        bed.module.connectMeshDeviceWithMac(one.mac, bed.promise(results))
        // Waits until the second promise settles.
        assertTrue(bed.pumpUntil(8000) { results.size == 2 })
        assertEquals("connected", results[1].getJSONObject("data").getString("data"))
        // This answer carries "mac" at the top level, while the scan path's answer below carries
        // it inside "data".
        assertEquals(one.dn, results[1].getString("mac"))
        bed.module.disConnectMeshDevice()
        // Expects two "disconnected" events, one for each link left open by provisioning both
        // nodes.
        assertTrue(bed.pumpUntil(2000) { bed.events("connectStatus").count { it.getJSONObject("data").getString("data") == "disconnected" } == 2 })
        assertFalse(bed.module.isConnected() || bed.module.isConnectedWithMac(one.mac))
        // A new link, through a scan for the node's proxy advertisement.
        bed.module.connectMeshDeviceWithMac(two.mac, bed.promise(results))
        // Allows 15 s because this path scans for the proxy advertisement before linking.
        assertTrue(bed.pumpUntil(15000) { results.size == 3 })
        assertEquals(two.dn, results[2].getJSONObject("data").getString("mac"))
        assertTrue(bed.module.isConnected() && bed.module.isConnectedWithMac(two.mac))
        assertEquals(0x12, bed.module.nodeAddressWithMac(two.mac, "1").toDouble().toInt())
    }
}
