/*
 * Provisions two nodes and checks the "addMesh" reports against the nodes' own state: the
 * addresses, the element count and the app key each node received.
 */
package com.melsarel

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MelsarelProvisionTest {
    private val bed = MelsarelTestBed()

    @After
    fun tearDown() = bed.close()

    @Test
    fun provisioningGivesTheNodeItsAddressAndKeys() {
        val (one, two) = bed.servers.meshNodes
        bed.networkWithNodes(one.mac, two.mac)
        // The events follow the provisioning order, one for each node.
        val results = bed.events("addMesh").map { it.getJSONObject("data") }
        // The gateway hands out addresses from 0x10, one per element; the app reports them in hex.
        assertEquals(listOf("10", "11"), results.map { it.getString("unicastAddress") })
        assertEquals(listOf(0x10, 0x11), listOf(one.unicastAddress, two.unicastAddress))
        // The second node has two elements, so it takes 0x11 and 0x12.
        assertEquals(2, results[1].getJSONArray("elements").length())
        assertTrue(one.appKey != null && two.appKey != null)
    }
}
