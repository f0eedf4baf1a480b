/*
 * Converts version numbers between a packed 32-bit int and a "major.minor.revision_build" string,
 * and unpacks a byte message that holds several typed versions. The int keeps major, minor and
 * revision in 7 bits each, starting at bits 25, 18 and 11, and keeps the build in the low 11 bits.
 * parseVersion reads each 4-byte entry as such an int and formats it through
 * intVersionToStrVersion.
 */
package cn.com.dravavia.utils

import cn.com.dravavia.utils.log.GNSmartLog
import java.util.regex.Pattern

/**
 *
 * <2 字节  3878>
 * <1 Byte 数量>
 * <1，0xF0 版本类型>
 * <4，0x1107201B 版本号>
 *  */
object VersionUtils {
    private const val TAG = "VersionUtils"

    /**
     * 解析所有版本
     */
    @JvmStatic
    fun parseVersion(version: ByteArray): Map<Int, String> {
        GNSmartLog.d(TAG, "parseVersion-->${HexUtil.bytes2HexStr(version)}")
        // The first two bytes must equal 0x0F26, or the result is empty. Byte 2 holds the entry
        // count, and each entry is one type byte followed by four version bytes.
        if (ArrayTool.toInt(ArrayTool.subArray(version, 0, 2)) != 0x0F26) return mapOf()
        val total = version[2]
        var index = 3
        val result: MutableMap<Int, String> = mutableMapOf()
        for (i in 0 until total) {
            // Stops early with the entries read so far when the data ends before the count is
            // reached. A repeated type keeps the last version read for it.
            if (index >= version.size) return result
            val type = version[index++].toInt() and 0xFF
            val versionBytes = ArrayTool.subArray(version, index, index + 4)
            index += 4
            val strVersion = intVersionToStrVersion(ArrayTool.toInt(versionBytes))
            result[type] = strVersion
        }
        return result
    }

    /**
     * @param strVersion 版本号: 3.2.5_2107101C_1
     */
    @JvmStatic
    fun strVersionToIntVersion(strVersion: String?): Int {
        if (strVersion == null) return 0
        val nums = strVersion.replace(" ", "").split("_").toTypedArray()
        val num: Array<String> = nums[0].split(".").toTypedArray()
        // Missing parts count as 0. A part that is not a number makes toInt throw
        // NumberFormatException. Text after the second underscore is ignored.
        val mainVersion = if (num.isNotEmpty()) num[0].toInt() else 0
        val subVersion = if (num.size > 1) num[1].toInt() else 0
        val revisedVersion = if (num.size > 2) num[2].toInt() else 0
        // For "3.2.5_2107101C_1" only the digits 2107101 are kept, and masking them to 11 bits
        // gives 1757, so the result is 101197824 + 1757 = 101199581.
        val build: Int = if (nums.size > 1) {
            val pattern = Pattern.compile("[^0-9]")
            val matcher = pattern.matcher(nums[1])
            val dateStr = matcher.replaceAll("")
            dateStr.toInt() and 0x7FF
        } else {
            0
        }
        // A field above 127 wraps, since only its low 7 bits are kept. A major version of 64 or
        // more sets the sign bit, so the int becomes negative.
        return (((mainVersion and 0x7F) shl 25)
                + ((subVersion and 0x7F) shl 18)
                + ((revisedVersion and 0x7F) shl 11)
                + build)
    }

    /**
     * @param intVersion 整型版本号
     */
    @JvmStatic
    fun intVersionToStrVersion(intVersion: Int): String {
        // ushr rather than shr lets a negative packed value still yield a major version from 0 to
        // 127.
        val mainVersion: String = String.format("%d", (intVersion ushr 25) and 0x7F)
        val subVersion: String = String.format("%d", (intVersion ushr 18) and 0x7F)
        val revisedVersion: String = String.format("%d", (intVersion ushr 11) and 0x7F)
        // Build is the low 11 bits (0 to 2047), zero-padded to four digits, so 101197831 gives
        // "3.2.5_0007".
        val build: String = String.format("%04d", intVersion and 0x07FF)
        return "$mainVersion.$subVersion.$revisedVersion" + "_" + build
    }
}
