/*
 * Checks that deleting a node resets only that node and posts a "deleteMeshDevice" event. It also
 * checks that requestMeshPath dispatches to a route registered in RegistryCenter and answers an
 * unregistered path with code 104.
 */
package com.melsarel

import cn.com.dravavia.utils.router.RegistryCenter
import com.facebook.react.bridge.JavaOnlyMap
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MelsarelDeleteTest {
    private val bed = MelsarelTestBed()

    @After
    fun tearDown() = bed.close()

    @Test
    fun deletedNodeIsResetAndReported() {
        val (one, two) = bed.servers.meshNodes
        bed.networkWithNodes(one.mac, two.mac)
        bed.module.deleteMeshDevice(two.mac)
        assertTrue(bed.pumpUntil(8000) { bed.events("deleteMeshDevice").isNotEmpty() })
        // Both flags are checked, so the test shows the reset reached only the deleted node.
        assertFalse(two.isProvisioned)
        assertTrue(one.isProvisioned)
    }

    @Test
    fun cloudPathReachesTheRegisteredRouteAndUnknownAnswers104() {
        // The {mac} placeholder is matched from the path. The handler echoes it back and returns
        // true.
        RegistryCenter.registerRouter("/mesh/{mac}/scene") { context ->
            context.success(JSONObject().put("mac", context.request.param["mac"]))
            true
        }
        val results = mutableListOf<JSONObject>()
        // Matches the route above with mac = "C1D2E3".
        bed.module.requestMeshPath("/mesh/C1D2E3/scene", JavaOnlyMap(), JavaOnlyMap(), bed.promise(results))
        bed.module.requestMeshPath("/cloud/unknown", JavaOnlyMap(), JavaOnlyMap(), bed.promise(results))
        assertTrue(bed.pumpUntil(3000) { results.size == 2 })
        assertEquals(200, results[0].getInt("code"))
        // An unknown path settles the promise with code 104 rather than rejecting it.
        assertEquals(104, results[1].getInt("code"))
    }
}
