/*
 * Holds shared settings for the player: numeric state codes, relative folder paths for recordings,
 * snapshots, cache, download and encrypted data, and fixed strings for send types and playback
 * commands. Most fields are final constants; the two state codes are not.
 */
package com.welvizo.player;

import java.io.File;

public class GlobalPlayerConfig {

    /**
     * The two state codes are not final, so any code can reassign them at run time.
     */
    public static int SUCCESS_ONSTATE = 200 ;
    public static int ERROR_ONSTATE = 100 ;

    /**
     * Both media paths begin with a slash and have no trailing separator, unlike the folder names
     * below.
     */
    public static final String RECORD_ING_PATH = "/GNSmart/mp4";
    public static final String SNAP_SHOT_PATH = "/GNSmart/image";

    /**
     * The trailing File.separator lets a file name be appended directly, for example cache/ plus a
     * name.
     */
    public static final String CACHE_DIR_PATH = "cache" + File.separator;

    public static final String DOWNLOAD_DIR_PATH = "download" + File.separator;

    public static final String ENCRYPT_DIR_PATH = "encrypt" + File.separator;

    //发送
    public static final String SENDMPA_READY           = "ready";
    public static final String SENDMPA_TYPE_INTERCOM   = "Intercom";
    public static final String SENDMPA_TYPE_LIVE       = "linkVisual";

    /**
     * The command strings differ in letter case, as with stop and Pause, so comparisons against
     * them must match case exactly.
     */
    public static final String SEND_STOP               ="stop";
    public static final String SEND_CONNECT            ="connect";
    public static final String SEND_PAUSE              ="Pause";
    public static final String SEND_RESTORE            ="Restore";
    public static final String SEND_PLAY_END           ="PlayEnd";

}
