/*
 * Shared string keys that name device and result fields, so every caller uses the same spelling.
 */
package qk.sdk.mesh.meshsdk.util

internal object MeshConstants {
    const val KEY_UUID = "uuid"
    const val KEY_MAC = "mac"
    const val KEY_CODE = "code"
    const val KEY_MESSAGE = "message"
    const val KEY_DATA = "data"
    const val KEY_ELEMENT_INDEX = "element_index"
    const val KEY_ELEMENT_NUMBER = "element_number"
}
