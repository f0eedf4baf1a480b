/*
 * Sets up the shared utility singletons at app start and hands them out through getters. One of
 * the init overloads must run first: it initialises the library's Utils, local logging and MMKV.
 * defaultEventKey needs the Option-taking init, since only that overload stores the Option.
 */
package cn.com.dravavia.utils

import android.app.Application
import cn.com.dravavia.utils.eventbus.GnBus
import cn.com.dravavia.utils.log.GNSmartLog
import com.blankj.utilcode.util.Utils

object GnUtils {


    private lateinit var option: Option

    fun init(context: Application, option: Option) {
        this.option = option
        Utils.init(context)
        // uploadLog is passed as both the first and third argument, and saveLog fills the second.
        GNSmartLog.initLocalLogger(option.uploadLog, option.saveLog, option.uploadLog)
        getKvHelper()
        MMKVHelper.init(context)

        bugHelper.init(context, option.buglyAppId, option.openLog)
    }

    /**
     * This is the shorter setup without an Option. openLog drives every logging flag, and the bug
     * helper starts only when an app id is given.
     */
    fun init(context: Application, openLog: Boolean, buglyAppId: String) {
        Utils.init(context)
        GNSmartLog.initLocalLogger(openLog, openLog, openLog)
        getKvHelper()
        MMKVHelper.init(context)

        if (buglyAppId.isNotEmpty()) {
            bugHelper.init(context, buglyAppId, openLog)
        }
    }

    /**
     * 10*2*1024*1024 = 20,971,520.
     */
    const val LOG_MAX_LENGTH = 10 * 2 * 1024 * 1024L

    /**
     * This is 3 days in milliseconds: 3*24*60*60*1000 = 259,200,000. FileHelper.clearLogCache uses
     * it as the age limit.
     */
    const val LOG_SAVE_TIME = 3 * 24 * 60 * 60 * 1000 // 默认超过三天就删除

    var permissionDialogUrl = "https://cdn.example/permission_dialog.gif"

    val bugHelper: BugHelper
        get() = BugHelper

    val upgradeHelper
        get() = UpgradeHelper

    val permissionUtilsExt
        get() = PermissionUtilsExt

    fun getDefaultEventKey() = option.defaultEventKey

    fun getCallbackHelper() = GNAffairsManager

    fun getFileHelper(): FileHelper = FileHelper

    /**
     * 获取tlv工具类
     */
    fun getTlvHelper() = TLVHelper()

    fun getVersionHelper(): VersionUtils = VersionUtils

    /**
     * 获取Key-Value存储工具
     */
    fun getKvHelper() = MMKVHelper

    fun getArrayHelper(): ArrayTool = ArrayTool

    fun getEventBus(): GnBus = GnBus

    fun getThreadHelper(): ThreadHelper = ThreadHelper

    /**
     * These three return Class objects, not instances.
     */
    fun getCipherHelper() = AesUtil::class.java

    fun getDigitalUtils() = DigitalUtils::class.java

    fun getLogHelper() = GNSmartLog::class.java


    data class Option(
        val openLog: Boolean,

        /**
         * 是否开启日志上传
         */
        val uploadLog: Boolean,

        /**
         * 是否开启本地读写日志
         */
        val saveLog: Boolean,

        /**
         * Bugly 的 app id
         */
        val buglyAppId: String,

        /**
         * 默认的事件 key
         */
        val defaultEventKey: String = "DEFAULT_EVENT_KEY"
    )
}
