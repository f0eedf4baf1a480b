/*
 * Turns each frame gap into an estimated frames-per-second value for an FpsListener, assuming a 60
 * fps maximum.
 */
package cn.com.dravavia.utils.system.fps

import kotlin.math.max
import kotlin.math.min

/**
 *********************************************
 * @Description:统计帧率
 *********************************************
 */
class FpsTrack(private val listener: FpsListener) : FrameListener {

    override fun onFrame(frameTimeMillis: Long, frameCostMillis: Int) {
        // The Long literal keeps the multiplication from overflowing Int. Time beyond one frame
        // interval, divided by the interval, counts as dropped frames.
        val costNanos =
            frameCostMillis * 1_000_000L - FpsConstants.FRAME_INTERVAL_NANOS
        val droppedFrameCount =
            (costNanos / FpsConstants.FRAME_INTERVAL_NANOS).toInt()
        /**
         * 丢帧的数量
         *           最多丢60帧
         * */
        val settingFps = 60 - droppedFrameCount

        // Clamps to 0..60, so a long stall gives 0 rather than a negative value.
        val fps = min(max(settingFps, 0), 60)
        listener.onFrame(fps)
    }

    override fun onRecord(recording: Boolean) {
    }

    fun interface FpsListener {
        fun onFrame(fps: Int)
    }
}
