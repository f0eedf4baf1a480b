/*
 * Opens a bare full-screen WebView and loads the URL extra. With the default WebViewClient, links
 * open inside this view. Without the extra, the page stays blank.
 */
package com.dravavia.mggo.utils

import android.app.Activity
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient

/** Shows the page whose URL comes in the String extra [WEB_ITEM]. */
class GNBWebViewActivity : Activity() {

    companion object {
        const val WEB_ITEM = "WEB_ITEM"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        webView.webViewClient = WebViewClient()
        setContentView(webView)
        intent.getStringExtra(WEB_ITEM)?.let { webView.loadUrl(it) }
    }
}
