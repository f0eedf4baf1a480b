/*
 * Runs SdkInit.startInit on the Robolectric application, then checks that MeshHelper has a mesh
 * network with at least one provisioner and a selected provisioner.
 */
package com.dravavia.mesh

import org.robolectric.RuntimeEnvironment
import com.dravavia.mggo.MainApplication
import com.dravavia.mggo.launch.SdkInit
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import qk.sdk.mesh.meshsdk.MeshHelper

@RunWith(RobolectricTestRunner::class)
class MelsaRelStartTest {
    @Test
    fun sdkStartLoadsMeshNetworkWithProvisioner() {
        SdkInit.startInit(RuntimeEnvironment.getApplication() as MainApplication)
        val network = MeshHelper.getMeshNetwork()
        assertNotNull(network)
        // The !! cannot fail here, because assertNotNull has already passed.
        assertTrue(network!!.provisioners.isNotEmpty())
        assertNotNull(network.selectedProvisioner)
    }
}
