// Stand-in for the JNI imports of React Native's ReadableNativeMap (reactnativejni can't load
// here): a Robolectric shadow that hands the entries held by ShadowNativeMap to the real Java class.
package com.dravavia.stubs;

import com.facebook.react.bridge.ReadableNativeMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = ReadableNativeMap.class, isInAndroidSdk = false)
public class ShadowReadableNativeMap extends ShadowNativeMap {

    @Implementation
    protected String[] importKeys() {
        return values.keySet().toArray(new String[0]);
    }

    @Implementation
    protected Object[] importValues() {
        return values.values().toArray();
    }

    @Implementation
    protected Object[] importTypes() {
        return types.values().toArray();
    }
}
