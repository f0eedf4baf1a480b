package com.melsarel

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import qk.sdk.mesh.meshsdk.MeshHelper

@RunWith(RobolectricTestRunner::class)
class MelsarelNetworkTest {
    private val bed = MelsarelTestBed()

    @After
    fun tearDown() = bed.close()

    @Test
    fun createNetworkLoadsTheOrdersKeysAndSchema() {
        bed.module.createMeshNetWithOrderID("order-1")
        // The network loads asynchronously, so the test pumps until the "mesh_init" event appears.
        assertTrue(bed.pumpUntil(10000) { bed.events("mesh_init").isNotEmpty() })
        assertEquals(200, bed.events("mesh_init")[0].getInt("code"))
        // The current network key is the one the server keeps for the order.
        assertEquals(MeshHelper.getCurrentNetworkKeyStr(), com.dravavia.mesh.sdk.MelsaRelNetWorkHelper.networkKey)
        // A 128-bit mesh network key written as hex is 32 characters long.
        assertEquals(32, MeshHelper.getCurrentNetworkKeyStr()!!.length)
    }
}
