/*
 * One tracked event, stamped with its creation time. The credit is set by the tracker and is left
 * out of equality.
 */
package cn.com.dravavia.utils.track

import android.os.Bundle

data class Tracking(
    val trackType: TrackType,
    val action: String,
    val description: String,
    val data: Bundle,
    val time: Long = System.currentTimeMillis()
) {
    internal var credit: Int = 0

    fun setCredit2(credit: Int) {
        this.credit = credit
    }
}
