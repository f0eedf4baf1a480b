/*
 * Records performance samples into three log files that share a timestamp prefix taken when the
 * object initializes. startRecord starts all three feeds. Frame rate comes from a frame listener,
 * CPU usage and deviation from CpuProfiler callbacks, and total PSS from a task on ThreadHelper's
 * fixed-rate schedule. Each line starts with System.currentTimeMillis() followed by
 * comma-separated values.
 */
package cn.com.dravavia.utils.system

import android.os.Debug

import cn.com.dravavia.utils.FileHelper
import cn.com.dravavia.utils.FormatHelper
import cn.com.dravavia.utils.ThreadHelper
import cn.com.dravavia.utils.system.fps.EventRelayImpl
import cn.com.dravavia.utils.system.fps.FpsTrack

import com.knightboost.cpuprofiler.CpuProfiler

import java.text.NumberFormat

object SystemInfoHelper {

    /**
     * Uses the default locale with at most two fraction digits. For example, 1536 / 1024 = 1.5
     * prints as "1.5", and 1024 prints with grouping as "1,024".
     */
    private val format = NumberFormat.getNumberInstance().apply {
        maximumFractionDigits = 2
    }

    /**
     * All values are in KB, as reported by Debug.MemoryInfo summary stats. A stat that is missing
     * or not numeric becomes 0.
     */
    data class MemoryStat(
        val javaHeap: Int,
        val nativeHeap: Int,
        val code: Int,
        val stack: Int,
        val graphics: Int,
        val privateOther: Int,
        val system: Int,
        val totalPss: Int,
        val totalSwap: Int,
    )

    /**
     * Sizes arrive in KB, so KB is the base unit: MB is 1024 and GB is 1048576.
     */
    private const val KB = 1.0

    private const val MB: Double = 1024 * KB

    private const val GB: Double = 1024 * MB

    /**
     * Captured once, so every file written by this object in a process carries the same prefix.
     */
    private val time = FormatHelper.getStringByMilliSecond()

    private val fpsFile = FileHelper.LogHelper("${time}_fps.log")

    private val cpuFile = FileHelper.LogHelper("${time}_cpu.log")

    private val memoryFile = FileHelper.LogHelper("${time}_memory.log")

    /**
     * Every frame callback appends "millis,fps" to the fps file.
     */
    private fun startRecordFps() {
        EventRelayImpl().apply {
            recordFps(true)
            addFrameListener(FpsTrack { fps: Int ->
                fpsFile.log("${System.currentTimeMillis()},$fps")
            })
        }
    }

    fun startRecord() {
        startRecordFps()
        // Both values pass through the shared two-digit formatter. The profiler starts only when
        // init() is called.
        CpuProfiler { usage, deviationRate ->
            val rate = format.format(deviationRate)
            val cpuUsage = format.format(usage)
            cpuFile.log("${System.currentTimeMillis()},$cpuUsage,$rate")
        }.init()

        // Each run appends the raw total PSS in KB, then the same value through dataFormat, with a
        // trailing comma.
        ThreadHelper.scheduleAtFixedRate({
            getMemoryInfo().apply {
                memoryFile.log(
                    "${System.currentTimeMillis()},${totalPss},${totalPss.dataFormat()},"
                )
            }
        }, 100, 1000)
    }

    private fun getMemoryInfo(): MemoryStat {
        val memoryInfo = Debug.MemoryInfo()
        Debug.getMemoryInfo(memoryInfo)
        return MemoryStat(
            memoryInfo.getMemoryStat("summary.java-heap").toIntOrNull() ?: 0,
            memoryInfo.getMemoryStat("summary.native-heap").toIntOrNull() ?: 0,
            memoryInfo.getMemoryStat("summary.code").toIntOrNull() ?: 0,
            memoryInfo.getMemoryStat("summary.stack").toIntOrNull() ?: 0,
            memoryInfo.getMemoryStat("summary.graphics").toIntOrNull() ?: 0,
            memoryInfo.getMemoryStat("summary.private-other").toIntOrNull() ?: 0,
            memoryInfo.getMemoryStat("summary.system").toIntOrNull() ?: 0,
            memoryInfo.getMemoryStat("summary.total-pss").toIntOrNull() ?: 0,
            memoryInfo.getMemoryStat("summary.total-swap").toIntOrNull() ?: 0,
        )
    }

    // Formats a size given in KB
    fun Int.dataFormat(): String {
        // Worked examples: 512 falls in KB..MB and gives "512 KB". 2048 is outside the first
        // range, falls in MB..GB and gives "2 MB". 0 matches neither range and gives "0 GB".
        val dataValue = this.toDouble()
        return when {
            dataValue in KB..MB -> {
                "${format.format(dataValue)} KB"
            }
            // Multiplying by KB (1.0) leaves the value unchanged, so this compares the raw KB
            // figure.
            dataValue.times(KB) in MB..GB -> {
                "${format.format(dataValue.div(MB))} MB"
            }
            else -> {
                "${format.format(dataValue.div(GB))} GB"
            }
        }
    }
}
