package qk.sdk.mesh.meshsdk

import android.os.Handler
import android.os.Looper

import java.util.concurrent.ConcurrentHashMap

import qk.sdk.mesh.meshsdk.bean.CallbackMsg
import qk.sdk.mesh.meshsdk.bean.MeshMsgSender
import qk.sdk.mesh.meshsdk.bean.MeshState
import qk.sdk.mesh.meshsdk.callback.BaseCallback

/**
 * Holds the callbacks of sent mesh messages by key until the reply arrives. A sender with a
 * timeout that gets no reply in time is sent once more when it asks for a retry; otherwise its
 * callback gets TIME_OUT and, if it removes itself automatically, is dropped.
 */
internal object MeshHandler {
    private val handler by lazy { Handler(Looper.getMainLooper()) }
    private val senders = ConcurrentHashMap<String, MeshMsgSender>()
    private val timeouts = ConcurrentHashMap<String, Runnable>()

    fun addRunnable(sender: MeshMsgSender) {
        val key = sender.key
        cancelTimeout(key)
        senders[key] = sender
        if (!sender.isTimeout) return
        val runnable = Runnable {
            timeouts.remove(key)
            if (sender.isRetry) {
                sender.isRetry = false
                MeshHelper.sendMessage(
                    key.removeSuffix(MeshHelper.callbackTag), sender.dst, sender.message, sender.callback,
                    true, false, sender.timeoutMillis, sender.isAutoRemoveCallback, false
                )
                return@Runnable
            }
            if (sender.isAutoRemoveCallback) senders.remove(key)
            sender.callback?.onError(CallbackMsg(MeshState.TIME_OUT.code, MeshState.TIME_OUT.msg))
        }
        timeouts[key] = runnable
        handler.postDelayed(runnable, sender.timeoutMillis)
    }

    fun removeRunnable(key: String) {
        cancelTimeout(key)
        senders.remove(key)
    }

    fun getCallback(key: String): BaseCallback? = senders[key]?.callback

    private fun cancelTimeout(key: String) {
        timeouts.remove(key)?.let { handler.removeCallbacks(it) }
    }
}
