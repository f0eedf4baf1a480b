package com.drasato

import android.content.Context
import android.util.AttributeSet

import com.dravavia.webview.view.DrasaTo

/**
 * Exposes DrasaTo under the type the generated view manager interface is typed on, with all
 * three standard view constructors.
 */
class RTNGNWebViewView : DrasaTo {
  constructor(context: Context) : super(context)
  constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
  constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
}
