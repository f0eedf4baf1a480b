// Stand-in for the JNI imports of React Native's ReadableNativeArray (reactnativejni can't load
// here): a Robolectric shadow that hands the items held by ShadowNativeArray to the real Java class.
package com.dravavia.stubs;

import com.facebook.react.bridge.ReadableNativeArray;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = ReadableNativeArray.class, isInAndroidSdk = false)
public class ShadowReadableNativeArray extends ShadowNativeArray {

    @Implementation
    protected Object[] importArray() {
        return values.toArray();
    }

    @Implementation
    protected Object[] importTypeArray() {
        return types.toArray();
    }
}
