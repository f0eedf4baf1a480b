/*
 * Fixes where the update package lives: a GNDfu folder at the root of external storage, holding a
 * zip under the file name below.
 */
package cn.com.dravavia.gnblelib.modules.lock.dfu;

import android.os.Environment;

import java.io.File;

public class OTAConfig {
    /**
     * Resolved once, when the class is first loaded, so a storage path that changes later is not
     * picked up.
     */
    public static final String OTA_PACKAGE_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "GNDfu";
    public static final String OTA_FILE_NAME = "nordic_update.zip";
}
