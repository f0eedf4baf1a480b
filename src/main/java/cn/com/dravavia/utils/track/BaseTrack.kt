/*
 * Scores Tracking records and keeps a running total of the scores recorded within the last two
 * minutes. addTracking asks the subclass for the score and drops any record scoring zero or less.
 * It then sums the recent records and asks the subclass for an alert level. Only a change of level
 * is posted on LiveEventBus, under the track type's name. startTrack schedules a TimeoutRunnable
 * that, unless stopped first, adds its record through TrackManager after the timeout.
 */
package cn.com.dravavia.utils.track

import android.util.LruCache
import cn.com.dravavia.utils.ObjectTool
import cn.com.dravavia.utils.ThreadHelper
import com.jeremyliao.liveeventbus.LiveEventBus
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicReference

abstract class BaseTrack {
    protected val TAG = javaClass.simpleName
    private val mTracking: CopyOnWriteArrayList<Tracking?> = CopyOnWriteArrayList()

    /**
     * 120000 ms, two minutes.
     */
    private val VALIDITY_PERIOD = 2 * 60 * 1000

    /**
     * At most 30 pending timeouts are kept; once an entry is evicted, stopTrack can no longer find
     * it by id.
     */
    private val queue = LruCache<Int, TimeoutRunnable>(30)

    private val mAlert = AtomicReference<TrackAlert?>()

    fun addTracking(tracking: Tracking) {
        tracking.setCredit2(getCreditByTracking(tracking))
        if (tracking.credit <= 0) {
            Log.d(TAG, "无效记录 $tracking")
            return
        }

        val sum = putNewTracking(tracking)
        onReceiveTracking(tracking, sum).apply {
            // getAndSet returns the previous level, so reporting SAFE twice in a row posts only
            // the first time, if it differed from before.
            if (mAlert.getAndSet(this) != this)
                //提醒
                LiveEventBus.get(tracking.trackType.toString(), TrackAlert::class.java).postOrderly(this)
        }
    }

    protected fun clearTracking(from: String) {

        Log.d(TAG, "clearTracking --- $from")

        mTracking.clear()
    }

    private fun putNewTracking(newTracking: Tracking): Int {
        mTracking.add(newTracking)
        if (mTracking.size > 1)
            // Newest first; null entries sort as time 0, so they end up last.
            mTracking.sortByDescending { it?.time ?: 0L }

        val now = System.currentTimeMillis()
        var sum = 0
        //有一个失效，该序列都失效了。
        for (tracking in mTracking) {
            // Reaching a null means every remaining entry is older and already expired.
            if (tracking == null) break
            // Sorting makes every entry after the first expired one expired too, so all of those
            // are nulled in the same pass.
            if (now - tracking.time > VALIDITY_PERIOD) {
                mTracking[mTracking.indexOf(tracking)] = null
            } else {
                sum += tracking.credit
            }
        }
        Log.d(TAG, newTracking.trackType.toString() + " 当前积分为:" + sum)
        return sum
    }

    abstract fun onReceiveTracking(tracking: Tracking, creditSum: Int): TrackAlert

    abstract fun getCreditByTracking(tracking: Tracking): Int

    fun startTrack(tracking: Tracking, timeout: Long, call: (Int) -> Unit): Int {
        // The value passed to this lambda is the runnable's identity hash, the same id that
        // startTrack returns.
        val runnable = TimeoutRunnable(tracking) {
            stopTrack(it)
            call(it)
        }
        ThreadHelper.schedule(runnable, timeout)
        queue.put(ObjectTool.getIdentityHashCode(runnable), runnable)
        return ObjectTool.getIdentityHashCode(runnable)
    }

    fun stopTrack(trackingId: Int) {
        queue.remove(trackingId)?.stop()
    }

    private class TimeoutRunnable(
        private val tracking: Tracking,
        private var isRunning: Boolean = true,
        private val call: (Int) -> Unit
    ) :
        Runnable {
        override fun run() {
            if (isRunning) {
                TrackManager.addTrack(tracking)
            } else {
                Log.d("BluetoothTrack", "已停止")
            }
            // If run happens after stop, the record is skipped but call still receives the id.
            call(ObjectTool.getIdentityHashCode(this))
        }

        fun stop() {
            isRunning = false
            ThreadHelper.stop(this)
        }
    }
}
