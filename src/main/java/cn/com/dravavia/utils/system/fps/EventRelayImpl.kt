/*
 * Relays per-frame timing from Choreographer to registered FrameListeners while the app is in the
 * foreground. Foreground and background changes call recordFps, which tells listeners about the
 * change and then posts or removes the shared frameCallback. Each doFrame measures the gap since
 * the previous frame and passes it on. It then re-posts itself so it keeps running until removed.
 */
package cn.com.dravavia.utils.system.fps

import android.app.Activity
import android.view.Choreographer
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.Utils

class EventRelayImpl {

    private val mFrameListeners = ArrayList<FrameListener>()
    private var mLastFrameTimeNanos: Long
    private var mIsStarted: Boolean

    init {
        mLastFrameTimeNanos = 0L
        mIsStarted = false
        AppUtils.registerAppStatusChangedListener(object : Utils.OnAppStatusChangedListener {
            override fun onForeground(activity: Activity) {
                recordFps(true)
            }

            override fun onBackground(activity: Activity) {
                recordFps(false)
            }
        })
    }

    fun recordFps(start: Boolean) {
        // Repeating the current state is ignored, so a running callback is not posted a second
        // time.
        if (start == mIsStarted) return
        mFrameListeners.forEach {
            it.onRecord(start)
        }
        if (start) {
            // Reset so the gap across the background period is not reported as one frame.
            mLastFrameTimeNanos = 0L
            Choreographer.getInstance().postFrameCallback(frameCallback)
        } else {
            Choreographer.getInstance().removeFrameCallback(frameCallback)
        }
        mIsStarted = start
    }

    fun addFrameListener(frameListener: FrameListener) {
        mFrameListeners.add(frameListener)
    }

    private val frameCallback: Choreographer.FrameCallback =
        object : Choreographer.FrameCallback {
            override fun doFrame(frameTimeNanos: Long) {
                if (mLastFrameTimeNanos != 0L) {
                    // Integer division truncates, e.g. a 33_400_000 ns gap gives 33 ms.
                    val frameCostMillis =
                        ((frameTimeNanos - mLastFrameTimeNanos) / 1_000_000).toInt()
                    mFrameListeners.forEach {
                        it.onFrame(System.currentTimeMillis(), frameCostMillis)
                    }
                }
                mLastFrameTimeNanos = frameTimeNanos
                // Needed because a posted frame callback fires only once.
                Choreographer.getInstance().postFrameCallback(this)
            }
        }
}
