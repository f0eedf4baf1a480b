/*
 * Checks that a gateway added over the LAN link can be disconnected and connected again. The first
 * connection comes from addGateway without a lookup on the device's cloud route. Reconnecting by
 * mac makes exactly one such lookup.
 */
package cn.com.dravavia.gnblelib

import com.facebook.react.bridge.JavaOnlyArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LanLinkTest {

    @Test
    fun addGatewayThenConnectItWithItsSecret() {
        val b = LanBench()
        b.module.addGateway(JavaOnlyArray.of(3001), b.p.promise())
        assertTrue(run(5000) { b.connected() == 1 })
        // The promise is resolved with a JSON object whose mac must be the gateway's.
        assertEquals(b.device.mac, JSONObject(b.p.outcomes.single().removePrefix("resolve:")).getString("mac"))
        // addGateway has connected without asking this device's cloud route.
        assertEquals(0, b.routes.device(b.device.deviceName).asked)

        b.module.disConnected(b.device.mac)
        assertTrue(run(3000) { b.events("LANBT_STATE_MESSAGE").last().getString("connectStatus") == "disconnected" })
        b.module.connectGateway(b.device.mac)
        assertTrue(run(5000) { b.connected() == 2 })
        // Only connectGateway queried the route, and it did so once.
        assertEquals(1, b.routes.device(b.device.deviceName).asked)
    }
}
