/*
 * TrackManager uses this value to look up the tracker responsible for a record.
 */
package cn.com.dravavia.utils.track

/**
 *********************************************
 * @Description: 统计类别
 *********************************************
 */
enum class TrackType {
    BLUETOOTH_TRACK
}
