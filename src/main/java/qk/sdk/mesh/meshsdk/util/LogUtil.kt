/*
 * Sends SDK log messages to Android's Log at a chosen level and splits long messages into numbered
 * chunks. The debug and mesh flags start as null, so that output stays off until it is enabled.
 * Mesh messages go to MeshHelper.logCallback instead when one is set.
 */
package qk.sdk.mesh.meshsdk.util

import android.util.Log
import qk.sdk.mesh.meshsdk.MeshHelper

internal object LogUtil {
    enum class Type {
        I, E, D, W
    }

    private var logEnable:Boolean? = null
    private var meshLogEnable:Boolean? = null
    private const val MAX_LENGTH = 3 * 1024
    fun enableDebugLog(enable:Boolean) {
        logEnable = enable;
    }
    internal fun enableMeshLog(logEnable : Boolean) {
        meshLogEnable = logEnable
    }
    internal fun printMesh(tag: String, msg: String,type: Type = Type.D) {
        // Comparing with true treats both null and false as off, so mesh logs stay silent until
        // enableMeshLog(true) is called.
        if (meshLogEnable != true) return
        // When a callback is set, nothing reaches Log and the level type is dropped.
        if(MeshHelper.logCallback == null) maxPrint(type, "MXMesh->$tag", msg)
        else MeshHelper.logCallback?.invoke("MXMesh->$tag",msg);
    }
    fun i(tag: String, msg: String) = maxPrint(Type.I, tag, msg)
    fun e(tag: String, msg: String) = maxPrint(Type.E, tag, msg)
    fun d(tag: String, msg: String) {
        // Only debug output checks logEnable; i, e and w always print.
        if (logEnable != true) return;
        maxPrint(Type.D, tag, msg);
    }
    fun w(tag: String, msg: String) = maxPrint(Type.W, tag, msg)

    // Messages longer than MAX_LENGTH are logged as numbered chunks
    private fun maxPrint(type: Type, tag: String, msg: String) {
        if (msg.length > MAX_LENGTH) {
            var length = msg.length
            var index = 0
            var strMsg = msg
            // For a 7000-character message, chunks [1] and [2] get 3072 characters each, and the
            // remaining 856 go out as [3].
            while (length > MAX_LENGTH) {
                index++
                type.typePrint("$tag[$index]", " "+strMsg.substring(0, MAX_LENGTH))
                strMsg = strMsg.substring(MAX_LENGTH)
                length = strMsg.length
            }
            index++
            type.typePrint("$tag[$index]", " \n${strMsg}")
        } else {
            type.typePrint(tag, msg)
        }
    }

    private fun Type.typePrint(tag: String, msg: String) {
        when (this) {
            Type.I -> Log.i(tag, msg)
            Type.E -> Log.e(tag, msg)
            Type.W -> Log.w(tag, msg)
            Type.D -> Log.d(tag, msg)
        }
    }
}
