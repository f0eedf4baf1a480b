/*
 * Sets brightness on one node, reads it back together with switch, and checks that setting an
 * unknown property settles with code 100.
 */
package com.melsarel

import com.facebook.react.bridge.JavaOnlyMap
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MelsarelPropertiesTest {
    private val bed = MelsarelTestBed()

    @After
    fun tearDown() = bed.close()

    @Test
    fun setThenGetPropertiesAndAnUnknownOneFails() {
        val (one) = bed.servers.meshNodes
        bed.networkWithNodes(one.mac)
        val results = mutableListOf<JSONObject>()
        bed.module.setDeviceProperties(one.mac, JavaOnlyMap.of("brightness", 300), bed.promise(results))
        assertTrue(bed.pumpUntil(8000) { results.size == 1 })
        assertEquals(300, results[0].getJSONObject("data").getInt("brightness"))
        // Attribute 0x0101 is little-endian: 300 is stored as 0x2C and 0x01. The high byte is not
        // masked, which only works here because it is 1.
        assertEquals(300, one.attribute(0x0101)[0].toInt() and 0xFF or (one.attribute(0x0101)[1].toInt() shl 8))
        // switch was never set, so it reads back as 0. The value 0 in the request only names the
        // property.
        bed.module.getDeviceProperties(one.mac, JavaOnlyMap.of("switch", 0, "brightness", 0), bed.promise(results))
        assertTrue(bed.pumpUntil(8000) { results.size == 2 })
        assertEquals(300, results[1].getJSONObject("data").getInt("brightness"))
        assertEquals(0, results[1].getJSONObject("data").getInt("switch"))
        bed.module.setDeviceProperties(one.mac, JavaOnlyMap.of("color", 3), bed.promise(results))
        assertTrue(bed.pumpUntil(8000) { results.size == 3 })
        // The unknown property settles the promise with code 100 rather than rejecting it.
        assertEquals(100, results[2].getInt("code"))
    }
}
