/*
 * Every call returns a new, distinct empty byte array.
 */
package qk.sdk.mesh.meshsdk

internal val ImportNetworkLockProvider = { ByteArray(0) }
