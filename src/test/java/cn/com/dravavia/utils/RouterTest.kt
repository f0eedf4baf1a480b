/*
 * Checks RegistryCenter routing and GNAffairsManager's exclusive affairs. A path with a
 * placeholder reaches its handler with the value filled into the request parameters, and unknown
 * paths answer 104. An engrossed type refuses a second entry until it is removed, and completes
 * only once.
 */
package cn.com.dravavia.utils

import cn.com.dravavia.utils.listener.CompleteListener
import cn.com.dravavia.utils.router.RegistryCenter
import cn.com.dravavia.utils.router.bean.BullResponse
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RouterTest {

    private fun request(path: String, param: HashMap<String, Any> = HashMap()): BullResponse {
        var response: BullResponse? = null
        // Relies on the callback running before request returns; otherwise response stays null and
        // !! throws. The response is copied before it is kept.
        RegistryCenter.request(path, param, HashMap<String, Any>()) { response = it.copy() }
        return response!!
    }

    @Test
    fun requestReachesTheRegisteredHandlerWithPlaceholderValues() {
        // The {mac} segment matches any value and is put into param under mac, next to the
        // caller's key.
        RegistryCenter.registerRouter("/device/{mac}/property") { context ->
            context.success(JSONObject().put("mac", context.request.param["mac"]).put("key", context.request.param["key"]))
            // The handler returns true after answering with success.
            true
        }
        val response = request("/device/AABBCC/property", hashMapOf("key" to "power"))
        assertEquals(200, response.code)
        assertEquals("AABBCC", response.body!!.getString("mac"))
        assertEquals("power", response.body!!.getString("key"))
    }

    @Test
    fun unknownPathsAnswer104() {
        assertEquals(104, request("/nothing/here").code)
        // Empty and root paths are unknown too.
        assertEquals(104, request("").code)
        assertEquals(104, request("/").code)
    }

    @Test
    fun engrossedTypeIsFreeAgainAfterRemove() {
        val results = mutableListOf<String>()
        val listener = object : CompleteListener {
            override fun onComplete(code: Int, data: String) { results.add("$code:$data") }
        }
        val first = GNAffairsManager.putWithEngross("ota", listener)
        // While the first ota entry is held, a second one gets the empty string instead of an id.
        assertEquals("", GNAffairsManager.putWithEngross("ota", listener))
        GNAffairsManager.remove(first)
        val second = GNAffairsManager.putWithEngross("ota", listener)
        assertNotEquals("", second)
        GNAffairsManager.onComplete(second, 200, "done")
        // The second completion for the same id doesn't reach the listener, so results hold only
        // done.
        GNAffairsManager.onComplete(second, 200, "again")
        assertEquals(listOf("200:done"), results)
    }
}
