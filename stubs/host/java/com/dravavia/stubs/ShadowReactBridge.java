// Stand-in for React Native's ReactBridge.staticInit, which loads the native library reactnativejni
// (it can't load here): a Robolectric shadow that loads nothing, so that the native maps and arrays
// (whose JNI layer the other shadows in this package replace) can be created.
package com.dravavia.stubs;

import com.facebook.react.bridge.ReactBridge;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = ReactBridge.class, isInAndroidSdk = false)
public class ShadowReactBridge {

    @Implementation
    protected static void staticInit() {
    }
}
