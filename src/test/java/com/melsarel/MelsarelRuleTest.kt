/*
 * Walks a property rule on node one through add, modify, disable and remove. After each step it
 * checks the rule the node stores. It then programs a scene switch. Every promise appends to one
 * list, so its size tracks which step has settled.
 */
package com.melsarel

import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MelsarelRuleTest {
    private val bed = MelsarelTestBed()

    @After
    fun tearDown() = bed.close()

    @Test
    fun ruleIsAddedModifiedEnabledAndRemoved() {
        val (one, two) = bed.servers.meshNodes
        bed.networkWithNodes(one.mac, two.mac)
        val results = mutableListOf<JSONObject>()
        // If node two's element 1 has brightness 300, node one's brightness becomes 80.
        bed.module.addPropertiesRuleWithRid("3", one.mac, "0", JavaOnlyMap.of("brightness", 80), two.mac, "1", JavaOnlyMap.of("brightness", 300), bed.promise(results))
        assertTrue(bed.pumpUntil(8000) { results.size == 1 })
        // The rid passed as the string "3" comes back as the number 3 and keys the node's rule
        // map.
        assertEquals(3, results[0].getJSONObject("data").getJSONObject("rule").getInt("rid"))
        val rule = one.rules.getValue(3)
        // The trigger address is node two's unicast address plus element index 1.
        assertEquals(two.unicastAddress + 1, rule.triggerAddress)
        assertEquals(0x0101, rule.triggerAttr)
        // The trigger value 300 is stored little-endian: 0x2C, 0x01.
        assertArrayEquals(byteArrayOf(0x2C, 1), rule.triggerValue)
        val then = rule.operations.single()
        assertEquals(listOf(one.unicastAddress, 0x0101), listOf(then.address, then.attr))
        // The action value 80 is stored as two bytes, [80, 0].
        assertArrayEquals(byteArrayOf(80, 0), then.value)
        bed.module.modifyPropertiesRuleWithDevice("3", one.mac, "0", JavaOnlyMap.of("brightness", 20), two.mac, "1", JavaOnlyMap.of("brightness", 300), bed.promise(results))
        assertTrue(bed.pumpUntil(8000) { results.size == 2 })
        // The modify answer reports operator 4. Only the operation value changes on the node.
        assertEquals(4, results[1].getJSONObject("data").getJSONObject("rule").getInt("operator"))
        assertArrayEquals(byteArrayOf(20, 0), one.rules.getValue(3).operations.single().value)
        // 0.0 disables the rule. The rule is kept, with enabled set to false.
        bed.module.enableRuleWithDevice("3", one.mac, "0", 0.0, bed.promise(results))
        assertTrue(bed.pumpUntil(8000) { results.size == 3 })
        assertEquals(false, one.rules.getValue(3).enabled)
        bed.module.removeRuleWithDevice("3", one.mac, "0", bed.promise(results))
        assertTrue(bed.pumpUntil(8000) { results.size == 4 })
        assertEquals(emptySet<Int>(), one.rules.keys)
        // A scene switch: double click (2) recalls scene 5 from keys 1 and 3.
        bed.module.setRulesToSceneSwitch(one.mac, "0", "2", "5", JavaOnlyArray.of(1, 3), bed.promise(results))
        assertTrue(bed.pumpUntil(8000) { results.size == 5 })
        // The stored list starts with the scene id, 5, followed by the keys in the order given.
        assertEquals(listOf(5, 1, 3), one.sceneKeys.getValue(2).toList())
    }
}
