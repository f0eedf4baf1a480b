/*
 * A non-cancelable centered dialog fragment shows a version name, a scrollable description, and
 * either cancel and confirm buttons or one force button. Clicks go to a DialogListener set by the
 * owner. The owner calls setData from onViewLoaded, because setData finds its views through view
 * and does nothing before that view exists.
 */
package com.dravavia.mggo.upgrade

import android.app.DialogFragment
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import com.blankj.utilcode.util.ScreenUtils
import com.dravavia.mggo.R

class AppUpgradeDialog : DialogFragment() {
    var lis: DialogListener? = null

    interface DialogListener {
        fun onNegativeCLicked()
        fun onPositiveClicked()
        fun onViewLoaded()
    }

    fun setDialogListener(l: DialogListener) {
        lis = l
    }



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.dialog_fragment_center)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // This runs in onCreateView because the dialog and its window exist by then but have no
        // content yet, and requestFeature(FEATURE_NO_TITLE) must come before content is set.
        customStyle()
        return inflater.inflate(R.layout.dialog_app_upgrade, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView(view)
        lis?.onViewLoaded()
    }

    private fun initView(v:View) {
        v.findViewById<View>(R.id.actv_app_upgrade_cancel)?.setOnClickListener {
            lis?.onNegativeCLicked()
        }

        v.findViewById<View>(R.id.actv_app_upgrade_confirm)?.setOnClickListener {
            lis?.onPositiveClicked()
        }

        // The force button calls the same positive callback as confirm; setData makes only one of
        // the two visible.
        v.findViewById<View>(R.id.actv_app_upgrade_force)?.setOnClickListener {
            lis?.onPositiveClicked()
        }
    }

    fun setData(bundle: Bundle) {
        val appVersionBean = bundle.getSerializable(BUNDLE_KEY_APP_VERSION_BEAN) as AppVersionBean

        view?.findViewById<TextView>(R.id.actv_app_upgrade_version_name)?.text = getString(R.string.app_upgrade_version_pre)+appVersionBean.latestVersion
        view?.findViewById<TextView>(R.id.actv_app_upgrade_content)?.text = appVersionBean.versionDesc
        view?.findViewById<TextView>(R.id.actv_app_upgrade_content)?.movementMethod = ScrollingMovementMethod.getInstance()

        // Example: level 1 hides cancel and confirm and shows only the force button, leaving no
        // button that calls onNegativeCLicked.
        val isForceUpdate = appVersionBean.forceUpgrade()
        view?.findViewById<TextView>(R.id.actv_app_upgrade_cancel)?.visibility = if (isForceUpdate) View.GONE else View.VISIBLE
        view?.findViewById<TextView>(R.id.actv_app_upgrade_confirm)?.visibility = if (isForceUpdate) View.GONE else View.VISIBLE
        view?.findViewById<TextView>(R.id.actv_app_upgrade_force)?.visibility = if (isForceUpdate) View.VISIBLE else View.GONE

    }

    private fun customStyle() {
        isCancelable = false
        dialog?.setCanceledOnTouchOutside(false)

        val window = dialog!!.window
        window?.requestFeature(Window.FEATURE_NO_TITLE)
        window?.setBackgroundDrawableResource(R.color.transparent)

        val params = window?.attributes
        // The width is 81% of the screen width; for example, 1080 px gives 874 px after
        // truncation.
        params?.width = (ScreenUtils.getScreenWidth() * 0.81).toInt()
        val density = resources.displayMetrics.density
        // Converts 395 dp to pixels, rounding by adding 0.5 before truncation; at density 3.0 this
        // gives 1185 px.
        params?.height = (395 * density + 0.5f).toInt()
        window?.attributes = params
    }

    companion object {
        const val BUNDLE_KEY_APP_VERSION_BEAN = "app_version_bean"
    }
}
