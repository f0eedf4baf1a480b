/*
 * Tags each scan listener with the kind of scan result it expects.
 */
package qk.sdk.mesh.meshsdk.callback.scan

enum class ScanListenerType {
    PROVISIONING, PROXY, OTHER
}
