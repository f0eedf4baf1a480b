/*
 * A node creates group 0xC001, a second node joins it, and then the second node leaves again. Each
 * step waits for its own promise through the size of the shared results list.
 */
package com.melsarel

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MelsarelGroupTest {
    private val bed = MelsarelTestBed()

    @After
    fun tearDown() = bed.close()

    @Test
    fun nodesJoinAndLeaveAGroup() {
        val (one, two) = bed.servers.meshNodes
        bed.networkWithNodes(one.mac, two.mac)
        val results = mutableListOf<JSONObject>()
        // addGroup puts node one in the group. groupAddDevice adds node two to the same address.
        bed.module.addGroup(one.mac, 0xC001.toDouble(), "0", bed.promise(results))
        assertTrue(bed.pumpUntil(8000) { results.size == 1 })
        bed.module.groupAddDevice(two.mac, 0xC001.toDouble(), "0", true, bed.promise(results))
        assertTrue(bed.pumpUntil(8000) { results.size == 2 })
        assertEquals(setOf(0xC001), one.groups)
        assertEquals(setOf(0xC001), two.groups)
        bed.module.groupDeleteDevice(two.mac, 0xC001.toDouble(), "0", bed.promise(results))
        assertTrue(bed.pumpUntil(8000) { results.size == 3 })
        // Leaving affects only node two. Node one's membership is not touched by this call.
        assertEquals(emptySet<Int>(), two.groups)
    }
}
