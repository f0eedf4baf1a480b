/*
 * Player view subclass whose constructors take a React Native ThemedReactContext and pass every
 * argument unchanged to WelviZo.
 */
package com.welvizo

import android.util.AttributeSet
import com.facebook.react.uimanager.ThemedReactContext
import com.welvizo.player.WelviZo

class RTNGNLivePlayerView : WelviZo {
    constructor(context: ThemedReactContext?) : super(context)
    constructor(context: ThemedReactContext?, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: ThemedReactContext?, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )
}
