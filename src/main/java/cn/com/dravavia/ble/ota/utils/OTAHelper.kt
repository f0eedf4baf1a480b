/*
 * Finds the OTA folder under the app's file directory, prepares a fresh per-md5 firmware file, and
 * formats numbers.
 */
package cn.com.dravavia.ble.ota.utils

import cn.com.dravavia.utils.FileHelper
import java.io.File
import java.math.RoundingMode
import java.text.DecimalFormat

object OTAHelper {

    private val format = DecimalFormat("0.##")
        .apply {
            // FLOOR truncates, so 1.239 formats as 1.23.
            roundingMode = RoundingMode.FLOOR
        }

    fun getOTADir(): File = File(FileHelper.getFileDir(), "OTA")

    fun getOTAFile(md5: String): File {
        val fileName = "ota-$md5.bin"
        val file = File(getOTADir(), fileName)
        // Deletes an earlier copy so the caller writes into an empty file.
        if (file.exists()) {
            file.delete()
        }
        file.parentFile?.mkdirs()
        return file
    }

    fun Number.format() = format.format(this)

}
