/*
 * Receives the wall-clock time and the frame gap in milliseconds, plus notices when recording
 * starts or stops.
 */
package cn.com.dravavia.utils.system.fps

/**
 *********************************************
 * @Description:帧监听器
 *********************************************
 */
interface FrameListener {
    fun onFrame(frameTimeMillis: Long, frameCostMillis: Int)

    fun onRecord(recording: Boolean)
}
