/*
 * Shows a centered popup that asks the user to grant a background permission, with an image loaded
 * from GnUtils.permissionDialogUrl. Cancel reports false to the callback and dismisses the popup.
 * Confirm opens the app's system settings page and registers an app-status listener, so the next
 * return to the foreground reports true, unregisters the listener and dismisses. show builds the
 * popup on the main dispatcher over the top activity.
 */
package cn.com.dravavia.utils.dialog

import android.app.Activity
import android.content.Context
import cn.com.dravavia.utils.GnUtils
import cn.com.dravavia.utils.PermissionUtilsExt
import cn.com.dravavia.utils.launch
import cn.com.dravavia.utils.log.GNSmartLog
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.PermissionUtils
import com.blankj.utilcode.util.Utils
import com.bumptech.glide.Glide
import com.dravavia.utils.R
import com.dravavia.utils.databinding.PermissionBackgroundLayoutBinding
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.core.CenterPopupView
import kotlinx.coroutines.Dispatchers

class PermissionBackgroundDialog(context: Context): CenterPopupView(context){
    var callback: PermissionUtilsExt.Callback? = null
    /**
     * Holds the currently registered foreground listener, so that a repeated confirm can
     * unregister the previous one before adding another and only one stays active.
     */
    private var statusListener: Utils.OnAppStatusChangedListener? = null
    constructor(context: Context, callback: PermissionUtilsExt.Callback):this(context){
        this.callback = callback
    }

    override fun getImplLayoutId(): Int {
        return R.layout.permission_background_layout
    }

    override fun onCreate() {
        super.onCreate()
        val binding = PermissionBackgroundLayoutBinding.bind(popupImplView)
        GNSmartLog.d(TAG,"onCreate")
        Glide.with(binding.image).load(GnUtils.permissionDialogUrl).into(binding.image)
        binding.cancel.setOnClickListener {
            GNSmartLog.d(TAG,"cancel")
            // The callback may be null when the popup was built with the single-argument
            // constructor.
            callback?.complete(false)
            dismiss()
        }
        binding.confirm.setOnClickListener {
            GNSmartLog.d(TAG,"confirm")
            PermissionUtils.launchAppDetailsSettings()
            // Report success once the user returns from the settings screen
            statusListener?.let { AppUtils.unregisterAppStatusChangedListener(it) }
            AppUtils.registerAppStatusChangedListener(object: Utils.OnAppStatusChangedListener {
                // The first return to the foreground reports true; this does not check whether
                // the permission was granted.
                override fun onForeground(activity: Activity?) {
                    GNSmartLog.d(TAG,"onForeground")
                    AppUtils.unregisterAppStatusChangedListener(this)
                    // Cleared so that a later confirm does not try to unregister a listener that
                    // has already been removed.
                    statusListener = null
                    callback?.complete(true)
                    dismiss()
                }
                override fun onBackground(activity: Activity?) {
                    GNSmartLog.d(TAG,"onBackground")
                }
            }.also { statusListener = it })
        }
    }

    companion object{
        private const val TAG = "Permission"
        fun show(callback: PermissionUtilsExt.Callback){
            GNSmartLog.d(TAG,"show")
            // Building the popup touches views, so it runs on the main dispatcher, and the top
            // activity is looked up then rather than when show is called.
            launch(Dispatchers.Main){
                val activity = ActivityUtils.getTopActivity()
                XPopup.Builder(activity)
                    .asCustom(PermissionBackgroundDialog(activity,callback))
                    .show()
            }
        }
    }

}
