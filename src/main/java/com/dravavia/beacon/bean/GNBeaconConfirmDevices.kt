/*
 * Holds a device confirmation result: a status flag plus address, keys, secret and provisioner
 * random, all as strings.
 */
package com.dravavia.beacon.bean

data class GNBeaconConfirmDevices(
        val status: Boolean,
        val unicastAddress: String,
        val deviceKey: String,
        val appKey: String,
        val netKey: String,
        val deviceSecret: String,
        val randomProvisioner: String,
)
