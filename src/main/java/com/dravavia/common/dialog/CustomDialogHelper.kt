/*
 * Shows a single shared confirm/cancel popup on the top activity and passes the user's choice back
 * through OnEventListener. CustomDialogHelper keeps at most one CustomDialog in an atomic
 * reference. It reuses that dialog while it is still open and builds a new one through XPopup once
 * it has been dismissed. The isPending flag marks a show in progress, and both showDialog and
 * dismiss wait on it in 500 ms steps before touching the dialog. CustomDialog stores every text
 * and gravity value in fields, so setters called before the view exists are applied in onCreate,
 * while later calls update the bound views directly.
 */
package com.dravavia.common.dialog

import android.content.Context
import android.text.Html
import android.view.Gravity
import android.view.View
import cn.com.dravavia.utils.launch
import cn.com.dravavia.utils.log.GNSmartLog
import com.blankj.utilcode.util.ActivityUtils
import com.dravavia.common.R
import com.dravavia.common.databinding.CustomDialogLayoutBinding
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.core.CenterPopupView
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

object CustomDialogHelper {
    private val TAG = this@CustomDialogHelper.javaClass.simpleName
    /**
     * Holds the dialog last built by getDialog; dismiss clears it, and getDialog replaces it when
     * it reports isDismiss.
     */
    private val mDialog: AtomicReference<CustomDialog> = AtomicReference<CustomDialog>()
    /**
     * True from just before the dialog is fetched until show returns; checkStatus polls it.
     */
    private val isPending = AtomicBoolean(false)

    init {
        // Runs once, on first access of the object, so it takes effect before any popup is built.
        XPopup.setIsLightStatusBar(true)
    }

    fun showDialog(
        title: String?,
        content: String?,
        cancelText: String?,
        confirmText: String?,
        gravity: Int,
        callback: OnEventListener
    ) {
       // The body runs on the main thread because it creates and updates views.
       launch(Dispatchers.Main) {
           GNSmartLog.d(TAG, "showDialog:isPending($isPending),title($title),content($content)")
           checkStatus()
           // Without a top activity there is no context to build the popup, so the request is
           // dropped and the callback never fires.
           if (ActivityUtils.getTopActivity() == null) return@launch
           isPending.set(true)
           GNSmartLog.d(TAG, "showDialog:start show")
           val dialog =
               getDialog()
           // Nulls become empty strings, and an empty title or button text makes that view GONE.
           dialog.setTitle(title ?: "")
           dialog.setContent(content ?: "")
           dialog.setCancelText(cancelText ?: "")
           dialog.setConfirmText(confirmText ?: "")
           dialog.setGravity(gravity)
           dialog.setOnEventListener(callback)
           dialog.show()
           GNSmartLog.d(TAG, "showDialog:end show")
           isPending.set(false)
       }
    }

    /**
     * 隐藏弹窗
     */
    fun dismiss() {
        // Waits for a pending show so a dialog still being set up is not dismissed, then drops the
        // reference so the next showDialog builds a fresh popup.
        launch {
            GNSmartLog.d(TAG, "dismiss:isPending($isPending)")
            checkStatus()
            val dialog = mDialog.get()
            dialog?.dismiss()
            mDialog.set(null)
        }
    }

    /**
     * Re-checks every 500 ms on the IO dispatcher until isPending is false, with no limit on the
     * wait; when the flag is already clear it returns at once.
     */
    private suspend fun checkStatus() {
        withContext(Dispatchers.IO) {
            if (isPending.get()) {
                GNSmartLog.d(TAG, "checkStatus:waiting")
                delay(500L)
                checkStatus()
            }
        }
    }

    private fun getDialog(): CustomDialog {
        var dialog = mDialog.get()
        // A dismissed popup is not shown again; it is replaced just like a missing one.
        if (dialog == null || dialog.isDismiss) {
            mDialog.set(null)
            val currentActivity = ActivityUtils.getTopActivity()
            dialog = XPopup.Builder(currentActivity)
                .dismissOnTouchOutside(false) // 点击外部不消失
                .asCustom(CustomDialog(currentActivity)) as CustomDialog
            mDialog.set(dialog)
        }
        return mDialog.get()
    }

    /**
     * mBinding stays null until onCreate binds the inflated custom_dialog_layout.
     */
    class CustomDialog(context: Context) : CenterPopupView(context) {
        private var mBinding: CustomDialogLayoutBinding? = null
        private var listener: OnEventListener? = null
        private var title: String = ""
        private var content: String = ""
        private var cancelText: String = ""
        private var confirmText: String = ""
        private var gravity = Gravity.CENTER

        fun setOnEventListener(listener: OnEventListener) {
            this.listener = listener
        }

        fun setCancelText(text: String) {
            cancelText = text
            // Before onCreate the value only waits in its field for onCreate to apply.
            if (mBinding != null) {
                mBinding!!.tvCancel.visibility =
                    if (cancelText.isEmpty()) View.GONE else View.VISIBLE
                mBinding!!.tvCancel.text = cancelText
            }
        }

        fun setConfirmText(text: String) {
            confirmText = text
            if (mBinding != null) {
                mBinding!!.tvConfirm.visibility =
                    if (confirmText.isEmpty()) View.GONE else View.VISIBLE
                mBinding!!.tvConfirm.text = confirmText
            }
        }

        fun setTitle(title: String) {
            this.title = title
            if (mBinding != null) {
                mBinding!!.tvTitle.visibility =
                    if (title.isEmpty()) View.GONE else View.VISIBLE
                mBinding!!.tvTitle.text = title
            }
        }

        fun setContent(content: String) {
            this.content = content
            if (mBinding != null) {
                // The content is parsed as HTML in legacy mode, so markup in the string is
                // rendered rather than shown as plain text.
                mBinding!!.tvContent.text = Html.fromHtml(content, Html.FROM_HTML_MODE_LEGACY)
            }
        }

        // 0:居左 1:居中 2:居右，其他值保持不变
        fun setGravity(gravity: Int) {
            // Because an open dialog is reused, an unmapped value such as 5 keeps the gravity set
            // by the previous call, starting from CENTER.
            when (gravity) {
                0 -> this.gravity = Gravity.START or Gravity.CENTER_VERTICAL
                1 -> this.gravity = Gravity.CENTER

                2 -> this.gravity = Gravity.END or Gravity.CENTER_VERTICAL

            }
            if (mBinding != null) {
                mBinding!!.tvContent.gravity = this.gravity
            }
        }

        override fun onCreate() {
            super.onCreate()
            // Applies every value stored by setters that ran before the popup was created.
            mBinding = CustomDialogLayoutBinding.bind(popupImplView)
            mBinding!!.tvTitle.visibility = if (title.isEmpty()) View.GONE else View.VISIBLE
            mBinding!!.tvTitle.text = title
            mBinding!!.tvContent.text = Html.fromHtml(content, Html.FROM_HTML_MODE_LEGACY)
            mBinding!!.tvContent.gravity = gravity
            mBinding!!.tvCancel.visibility =
                if (cancelText.isEmpty()) View.GONE else View.VISIBLE
            mBinding!!.tvCancel.text = cancelText
            mBinding!!.tvConfirm.visibility =
                if (confirmText.isEmpty()) View.GONE else View.VISIBLE
            mBinding!!.tvConfirm.text = confirmText
            mBinding!!.tvConfirm.setOnClickListener {
                // The listener is cleared after its first call, so a second tap before the popup
                // closes reports nothing.
                if (listener != null) {
                    listener!!.onDismiss(true)
                    listener = null
                }
                // This is the popup's own dismiss; the helper still holds the instance until
                // getDialog sees isDismiss on the next show.
                dismiss()
            }
            mBinding!!.tvCancel.setOnClickListener {
                if (listener != null) {
                    listener!!.onDismiss(false)
                    listener = null
                }
                dismiss()
            }
        }

        override fun getImplLayoutId(): Int {
            return R.layout.custom_dialog_layout
        }
    }

    interface OnEventListener {
        /**
         * isConfirm is true for the confirm button and false for cancel; the method is not called
         * when the popup closes through CustomDialogHelper.dismiss.
         */
        fun onDismiss(isConfirm: Boolean)
    }

}
