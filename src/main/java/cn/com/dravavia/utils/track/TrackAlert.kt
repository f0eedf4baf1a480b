/*
 * Alert levels returned by trackers; a change of level is posted.
 */
package cn.com.dravavia.utils.track

/**
 *********************************************
 * @Description: 警告级别
 *********************************************
 */
enum class TrackAlert {
    SAFE, WARNING, ASSERT
}
