// Stands in for React Native's start of the JS engine (JSC and its native library are the host's
// and can't load here): createReactContextInBackground starts nothing, so MainActivity's
// ReactActivity start runs without a React context; the example host does React Native's part.
package com.dravavia.stubs;

import com.facebook.react.ReactInstanceManager;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = ReactInstanceManager.class, isInAndroidSdk = false)
public class ShadowReactInstanceManager {

    @Implementation
    protected void createReactContextInBackground() {
    }
}
