/*
 * Scores Bluetooth failure actions and maps the two-minute sum to an alert level. Sums below 10
 * are SAFE, 10 and 11 are WARNING, and 12 or more is ASSERT. Connect and discovery timeouts score
 * 6 and send timeouts score 2. So two connect timeouts (12) reach ASSERT, while five send timeouts
 * (10) only warn.
 */
package cn.com.dravavia.utils.track

import android.os.Bundle

class BluetoothTrack : BaseTrack() {
    /*
    * 超过10 将进行通知监听器
    * */
    companion object {
        const val ASSERT = 12
        const val WARNING = 10
    }

    enum class Action {
        CONNECT_TIMEOUT,
        DISCOVER_SERVICE_TIMEOUT,
        SEND_MESSAGE_TIMEOUT,
        RESTART_BLUETOOTH
    }

    override fun getCreditByTracking(tracking: Tracking): Int {
        // valueOf throws IllegalArgumentException for an action string that is not an Action name.
        return when (Action.valueOf(tracking.action)) {
            Action.CONNECT_TIMEOUT, Action.DISCOVER_SERVICE_TIMEOUT -> 6
            Action.SEND_MESSAGE_TIMEOUT -> 2
            Action.RESTART_BLUETOOTH -> 0
            else -> {
                Log.d(TAG, "未捕获的动作")
                0
            }
        }
    }

    override fun onReceiveTracking(tracking: Tracking, creditSum: Int): TrackAlert {
        val alert = when (creditSum) {
            in (0 until WARNING) -> TrackAlert.SAFE
            in (WARNING until ASSERT) -> TrackAlert.WARNING
            in (ASSERT until Int.MAX_VALUE) -> TrackAlert.ASSERT
            else -> TrackAlert.SAFE
        }
        when (Action.valueOf(tracking.action)) {
            Action.RESTART_BLUETOOTH ->
                clearTracking("蓝牙重启")
            else -> {
            }
        }
        return alert
    }

    fun addTracking(action: Action, description: String = "", data: Bundle = Bundle()) {
        // Goes through TrackManager, so the record reaches the instance registered there.
        TrackManager.addTrack(Tracking(TrackType.BLUETOOTH_TRACK, action.name, description, data))
    }

    fun startTracking(
        action: Action,
        description: String,
        data: Bundle,
        timeout: Long,
        call: (Int) -> Unit
    ): Int {
        // The returned id is what stopTrack needs to cancel this timeout.
        return startTrack(
            Tracking(TrackType.BLUETOOTH_TRACK, action.name, description, data),
            timeout, call
        )
    }
}
