/*
 * Resolves the app's storage folders and manages files in them. Internal folders under filesDir
 * are made on read, while log data goes into one folder per day under the external "Log"
 * directory. LogHelper buffers text and appends it to that day's track folder on an IO coroutine.
 * When the date changes it calls clearLogCache, which drops day folders older than
 * GnUtils.LOG_SAVE_TIME.
 */
package cn.com.dravavia.utils

import cn.com.dravavia.utils.log.GNSmartLog
import com.blankj.utilcode.util.Utils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream

object FileHelper {

    private val rootDir: File
        get() = Utils.getApp().filesDir

    // 存放文件
    fun getFileDir(): File =
        File(rootDir, "file").apply {
            // Each read checks for the folder and creates it, so callers need no separate setup
            // step.
            if (!exists()) {
                mkdirs()
            }
        }

    // 存放日志
    val logDir: File
        get() = File(FileHelper.logFilesDir, "log").apply {
            // Unlike the other folders, this one sits under the external logFilesDir rather than
            // filesDir.
            if (!exists()) {
                mkdirs()
            }
        }

    // 存放缓存
    val cacheDir: File
        get() = File(rootDir, "cache").apply {
            if (!exists()) {
                mkdirs()
            }
        }


    // 存放配置
    fun getConfigDir(): File =
        File(rootDir, "config").apply {
            if (!exists()) {
                mkdirs()
            }
        }

    fun clearCache(): Boolean = cacheDir.deleteRecursively()

    /**
     * These only build the path: reading the folder property makes the folder, but the file itself
     * is not created.
     */
    fun getFile(fileName: String): File = File(getFileDir(), fileName)

    fun getCacheFile(fileName: String): File = File(cacheDir, fileName)

    fun getLogFile(fileName: String): File = File(logDir, fileName)

    fun getConfigFile(fileName: String): File = File(getConfigDir(), fileName)


    /**
     * App外部文件目录 Log
     */
    val logFilesDir get() = Utils.getApp().getExternalFilesDir("Log")

    /**
     * App外部文件目录 Cache
     */
    val cacheFilesDir get() = Utils.getApp().getExternalFilesDir("Cache")

    /**
     * 递归删除修改时间早于 [lastModified] 的文件
     */
    private suspend fun clearCacheFile(dir: File, lastModified: Long): Unit = withContext(Dispatchers.IO) {
        // Plain files older than the cutoff are deleted, while folders are walked and kept even
        // once they are emptied.
        if (!dir.isDirectory) {
            if (dir.isFile && dir.lastModified() < lastModified) {
                dir.deleteRecursively()
            }
            return@withContext
        }

        for (listFile in dir.listFiles().orEmpty()) {
            clearCacheFile(listFile, lastModified)
        }
    }

    fun clearLogCache() {
        ThreadHelper.launch(Dispatchers.IO) {
            val maxHistoryTime = System.currentTimeMillis() - GnUtils.LOG_SAVE_TIME

            logFilesDir?.list()?.forEach {
                val day = FormatHelper.getDayByString(it)
                // Entry names are parsed as yyyy-MM-dd midnights, and other names, such as logDir's
                // "log", are kept. At noon on day D the three-day cutoff is noon of D-3, so folder
                // D-3 is deleted and D-2 is kept.
                if ((day?.time ?: Long.MAX_VALUE) < maxHistoryTime) {
                    val file = File(logFilesDir, it)
                    GNSmartLog.d("删除历史日志文件 ${file.path}")
                    file.deleteRecursively()
                }
            }
        }
    }

    object Today {

        private fun getTodayLogFileDir(dir: String): File {
            val file = File(logFilesDir, FormatHelper.getStringByDay() + "/$dir")
            file.mkdirs()
            return file
        }

        fun getLogDir() = getTodayLogFileDir("log")

        fun getSystemTrackDir() = getTodayLogFileDir("track")
    }

    class LogHelper(private val name: String) {

        private var today = FormatHelper.getStringByDay()
        private var logFile = File(Today.getSystemTrackDir(), name)

        private fun getFile(): File {
            if (today == FormatHelper.getStringByDay()) return logFile
            today = FormatHelper.getStringByDay()
            logFile = File(Today.getSystemTrackDir(), name)
            // A new day also triggers removal of old log folders.
            clearLogCache()
            return logFile
        }

        private val buffer = StringBuffer(1024)

        fun log(tag: String, message: String) {
            log("$tag$message")
        }

        fun log(message: String) {
            // Each message is followed by a space and a newline. Once the buffer passes 1024 chars
            // it goes to writeToFile, so up to that much text is held only in memory.
            buffer.append("$message \n")
            if (buffer.length > 1024) {
                writeToFile()
            }
        }

        private fun writeToFile() {
            ThreadHelper.launch(Dispatchers.IO) {
                // The buffer is cleared right after copying, so later messages start a fresh
                // chunk.
                val text = synchronized(buffer) {
                    buffer.toString().also { buffer.setLength(0) }
                }

                val file = getFile()

                // The file is opened in append mode, so chunks build up in one file per name per
                // day.
                FileOutputStream(file, true).bufferedWriter().use {
                    it.append(text)
                    it.flush()
                }
            }
        }
    }
}
