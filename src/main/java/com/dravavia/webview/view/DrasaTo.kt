package com.dravavia.webview.view

import android.content.Context
import android.util.AttributeSet
import com.tencent.smtt.sdk.WebView

/**
 * The web view that the React Native WebView component subclasses: an X5 WebView (set up by
 * DrasaToHelper) with the three standard view constructors.
 */
open class DrasaTo : WebView {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
}
