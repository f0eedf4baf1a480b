/*
 * Holds a provisioning state with optional raw bytes for progress reporting.
 */
package qk.sdk.mesh.meshsdk.bean.provision

import no.nordicsemi.android.mesh.provisionerstates.ProvisioningState

class ProvisionerProgress (
    var state: ProvisioningState.States, val data: ByteArray? = null,
)
