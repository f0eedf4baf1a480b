/*
 * Stores two scenes on one node, recalls each, deletes one, and then stores another with a short
 * timeout. The scenes are passed as native maps and arrays, as React Native passes them. Recalls
 * are checked by reading the node's brightness and switch attributes.
 */
package com.melsarel

import com.facebook.react.bridge.Arguments
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MelsarelSceneTest {
    private val bed = MelsarelTestBed()

    @After
    fun tearDown() = bed.close()

    @Test
    fun scenesAreStoredRecalledAndDeleted() {
        val (one) = bed.servers.meshNodes
        bed.networkWithNodes(one.mac)
        val results = mutableListOf<JSONObject>()
        // As React Native passes them: native maps, whose nested values convert with them.
        val light = mapOf("switchInterval" to 0, "powerSwitch" to 1, "brightValue" to 500)
        // Scene 6 uses the detailed format. brightValue 500 and powerSwitch 1 are checked after
        // the recall below.
        bed.module.setDeviceScene(one.mac, "0", Arguments.makeNativeMap(mapOf("sceneId" to 6, "enable" to 1, "details" to listOf(light))), bed.promise(results))
        assertTrue(bed.pumpUntil(8000) { results.size == 1 })
        // Scene 5 uses the plain property list, with brightness 80.
        bed.module.setSceneToDevice(one.mac, "0", 5.0, Arguments.makeNativeArray(listOf(mapOf("brightness" to 80))), bed.promise(results))
        assertTrue(bed.pumpUntil(8000) { results.size == 2 })
        assertEquals(200, results[1].getInt("code"))
        // This is a local function, so each call re-reads attribute 0x0101 while pumping.
        fun brightness() = one.attribute(0x0101)[0].toInt() and 0xFF or (one.attribute(0x0101)[1].toInt() and 0xFF shl 8)
        // The unicast address goes in as a decimal string: 0x10 becomes "16".
        bed.module.sendSceneMessage(one.unicastAddress.toString(), "5")
        assertTrue(bed.pumpUntil(8000) { brightness() == 80 })
        bed.module.sendSceneMessage(one.unicastAddress.toString(), "6")
        // Recalling scene 6 sets both brightness 500 and attribute 0x0100 to 1.
        assertTrue(bed.pumpUntil(8000) { brightness() == 500 && one.attribute(0x0100)[0].toInt() == 1 })
        bed.module.deleteSceneWithDevice(one.mac, "", "0", 5.0, bed.promise(results))
        assertTrue(bed.pumpUntil(8000) { results.size == 3 })
        // Only scene 5 was deleted, so scene 6 remains.
        assertEquals(setOf(6), one.scenes.keys)
        // A timeout under a second still waits for the node's reply.
        bed.module.setDeviceSceneWithTimeout(one.mac, "0", 7.0, Arguments.makeNativeArray(listOf(mapOf("brightness" to 30))), 0.8, bed.promise(results))
        assertTrue(bed.pumpUntil(8000) { results.size == 4 })
        assertEquals(200, results[3].getInt("code"))
        assertEquals(setOf(6, 7), one.scenes.keys)
    }
}
