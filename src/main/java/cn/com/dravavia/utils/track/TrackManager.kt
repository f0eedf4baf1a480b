/*
 * Routes records and timeout requests to the single tracker registered for each TrackType. A type
 * with no registered tracker is silently ignored, and startTrack returns -1 for it.
 */
package cn.com.dravavia.utils.track

/**
 *********************************************
 * @Description:获取数据累加数据，并根据记录内容与结果进行提醒动作
 *********************************************
 */
object TrackManager {

    private const val TAG = "TrackManager"

    private val mTracks: Map<TrackType, BaseTrack> = mapOf(
        TrackType.BLUETOOTH_TRACK to BluetoothTrack()
    )

    fun addTrack(tracking: Tracking) {
        Log.d(TAG, "addTracking $tracking")
        mTracks[tracking.trackType]?.addTracking(tracking)
    }

    fun startTrack(tracking: Tracking, timeout: Long, call: (Int) -> Unit): Int {
        return mTracks[tracking.trackType]?.startTrack(tracking, timeout, call) ?: -1
    }

    fun stopTracking(trackType: TrackType, id: Int) {
        mTracks[trackType]?.stopTrack(id)
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : BaseTrack> getTracking(trackType: TrackType): T? {
        // The cast is unchecked, so asking for the wrong subclass fails where the caller uses the
        // result.
        return mTracks[trackType] as T?
    }


}
