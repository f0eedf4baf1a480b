/*
 * Formats and parses dates with shared SimpleDateFormat instances in the China locale. FileHelper
 * uses the yyyy-MM-dd form to name daily log folders and to judge their age.
 */
package cn.com.dravavia.utils

import android.annotation.SuppressLint
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object FormatHelper {
    private val dayFormat = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
    private val nowFormat = SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS", Locale.CHINA)

    /**
     * 获取日期字符串，格式 yyyy-MM-dd
     */
    fun getStringByDay(data: Date = Date()): String = synchronized(dayFormat) { dayFormat.format(data) } ?: ""


    fun getDayByString(data: String): Date? = synchronized(dayFormat) { dayFormat.parse(data, ParsePosition(0)) }

    /**
     * 获取时间字符串，格式 yyyy-MM-dd-HH-mm-ss-SSS
     */
    fun getStringByMilliSecond(data: Date = Date()): String = synchronized(nowFormat) { nowFormat.format(data) } ?: ""

    /**
     * Builds a new formatter on each call with the default locale, for any pattern.
     */
    @SuppressLint("SimpleDateFormat")
    fun format(pattern: String, data: Date = Date()) = SimpleDateFormat(pattern, Locale.getDefault()).format(data) ?: ""
}
