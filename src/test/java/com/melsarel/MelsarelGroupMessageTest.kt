/*
 * Joins both nodes to group 0xC002 and checks group-wide commands. A group set must change every
 * member's brightness, and a group get must make each member answer. Resetting the group must then
 * clear membership on both nodes.
 */
package com.melsarel

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.JavaOnlyMap
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MelsarelGroupMessageTest {
    private val bed = MelsarelTestBed()

    @After
    fun tearDown() = bed.close()

    @Test
    fun aGroupSetChangesEveryMemberAndAGroupGetReadsThem() {
        val (one, two) = bed.servers.meshNodes
        bed.networkWithNodes(one.mac, two.mac)
        val results = mutableListOf<JSONObject>()
        // As the bridge hands it over: a native array of native maps.
        val groups = Arguments.makeNativeArray(listOf(mapOf("role" to 1, "type" to 0, "address" to listOf(0xC002))))
        bed.module.setGroupsToDevice(one.mac, "0", groups, bed.promise(results))
        bed.module.setGroupsToDevice(two.mac, "0", groups, bed.promise(results))
        assertTrue(bed.pumpUntil(8000) { results.size == 2 })
        // This is a union of both nodes' groups, so it only proves no other group was added. The
        // later reads from both nodes show that each one joined.
        assertEquals(setOf(0xC002), one.groups + two.groups)
        // The MAC is empty and the command is addressed by the group address alone.
        bed.module.sendGroupMessage("", 0xC002.toDouble(), JavaOnlyMap.of("brightness", 700), bed.promise(results))
        assertTrue(bed.pumpUntil(3000) { listOf(one, two).all { brightness(it.attribute(0x0101)) == 700 } })
        // The 0 only names the property to read. Each member's own value comes back.
        bed.module.getGroupMessage("", 0xC002.toDouble(), JavaOnlyMap.of("brightness", 0), bed.promise(results))
        // Each member answers: one "propertie" event per node.
        val read = { bed.events("propertie").filter { it.getJSONObject("data").has("brightness") } }
        assertTrue(bed.pumpUntil(3000) { read().map { it.getString("mac") }.containsAll(listOf(one.dn, two.dn)) })
        assertEquals(listOf(700, 700), read().map { it.getJSONObject("data").getInt("brightness") })
        bed.module.resetGroupSetting(0xC002.toDouble(), bed.promise(results))
        // One call clears the group on both nodes.
        assertTrue(bed.pumpUntil(3000) { one.groups.isEmpty() && two.groups.isEmpty() })
    }

    /**
     * Reads a little-endian 16-bit value. Masking with 0xFF undoes sign extension: bytes 0xBC and
     * 0x02 give 188 + 2 × 256 = 700.
     */
    private fun brightness(value: ByteArray) = value[0].toInt() and 0xFF or (value[1].toInt() and 0xFF shl 8)
}
