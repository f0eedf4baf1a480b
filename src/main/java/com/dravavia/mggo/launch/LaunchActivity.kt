/*
 * Shows the privacy consent screen at launch and moves on to MainActivity once consent exists.
 * onStart reads the stored consent flag and, if it is set, goes straight to goMain; otherwise it
 * hides the loading layout and waits for the handler methods agree, exit, privacy and agreement.
 * agree requires the checkbox to be ticked, stores consent and calls goMain. goMain hands the
 * launch intent's extras to MainApplication, runs SDK initialisation on the main thread, waits one
 * second, then starts MainActivity and finishes.
 */
package com.dravavia.mggo.launch

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import cn.com.dravavia.utils.MMKVHelper
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.BarUtils
import com.dravavia.mggo.MainActivity
import com.dravavia.mggo.MainApplication
import com.dravavia.mggo.R
import com.dravavia.mggo.databinding.ActivityProvacyBinding
import com.dravavia.mggo.utils.GNBWebViewActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LaunchActivity : AppCompatActivity() {
    private lateinit var binding: ActivityProvacyBinding
    private val TAG = "LaunchActivity"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        BarUtils.transparentStatusBar(this)
        BarUtils.setStatusBarLightMode(this, true)

        binding = DataBindingUtil.setContentView(
            this,
            R.layout.activity_provacy
        )

        // A launcher-icon start while this task already holds other activities finishes this
        // instance, so a second launch screen is not stacked on the running task.
        if (!isTaskRoot) {
            val intent = intent
            if (intent != null) {
                val action = intent.action
                if (intent.hasCategory(Intent.CATEGORY_LAUNCHER)
                    && Intent.ACTION_MAIN == action
                ) {
                    finish()
                }
            }
        }



    }

    override fun onStart() {
        super.onStart()

        // The default is false, so a first run, or a run with cleared storage, shows the consent
        // screen.
        val isAgreePrivacy = MMKVHelper.kv.decodeBool("IS_AGREE_PRIVACY", false)
        if(isAgreePrivacy) {
            goMain()
        }else{
            // Hidden while waiting for consent; agree makes it visible again just before
            // navigating.
            binding.launchLayout.visibility = View.GONE
        }

    }

    fun agree(view: View) {
        if(!this.binding.agreeCheckbox.isChecked){
            Toast.makeText(this,"请先勾选同意《用户协议》和《隐私政策》",Toast.LENGTH_SHORT).show()
            return
        }

        binding.launchLayout.visibility = View.VISIBLE

        // Persisted, so later onStart calls skip the consent screen and go straight to goMain.
        MMKVHelper.put("IS_AGREE_PRIVACY", true)
        goMain()
    }

    fun exit(view: View) {
        val intent = Intent()
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        intent.putExtra(GNBWebViewActivity.WEB_ITEM, "http://www.vendor-site.example/")
        intent.setClass(this, GNBWebViewActivity::class.java)
        startActivity(intent)
    }

    fun privacy(view: View) {
        openUrl("https://h5.company.example/userAgreement/privacyPolicy.html")
    }

    fun agreement(view: View){
        openUrl("https://h5.company.example/userAgreement/userItems.html")
    }

    private fun openUrl(url: String) {
        val uri = Uri.parse(url)
        val intent = Intent(Intent.ACTION_VIEW, uri)
        // BROWSABLE limits the target to apps that accept links opened from a browsable context.
        intent.addCategory(Intent.CATEGORY_BROWSABLE)
        ActivityUtils.startActivity(intent)
    }

    private fun goMain(){
        // Falls back to an empty Bundle, so launchBundle is never set to null from here.
        val bundle: Bundle = this.intent.extras ?: Bundle()
        MainApplication.launchBundle = bundle
        val scope = MainScope()
        scope.launch(Dispatchers.IO) {
            // SDK initialisation is switched onto the main thread even though the coroutine was
            // started on IO.
            withContext(Dispatchers.Main) {
                SdkInit.startInit(applicationContext as MainApplication)
            }
            // A fixed one-second pause after initialisation before MainActivity is opened.
            delay(1000)
            val intent = Intent()
            intent.setClass(this@LaunchActivity, MainActivity::class.java)
            startActivity(intent)
            finish()
        }
    }
}
