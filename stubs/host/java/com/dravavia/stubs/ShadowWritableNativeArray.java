// Stand-in for the JNI side of React Native's WritableNativeArray (reactnativejni can't load here):
// a Robolectric shadow whose push methods fill the items held by ShadowNativeArray, so that
// Arguments.createArray() and new WritableNativeArray() work with React Native's own Java.
package com.dravavia.stubs;

import com.facebook.jni.HybridData;
import com.facebook.react.bridge.ReadableNativeArray;
import com.facebook.react.bridge.ReadableNativeMap;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableNativeArray;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = WritableNativeArray.class, isInAndroidSdk = false)
public class ShadowWritableNativeArray extends ShadowReadableNativeArray {

    @Implementation
    protected static HybridData initHybrid() {
        return null;
    }

    @Implementation
    protected void pushNull() {
        push(null, ReadableType.Null);
    }

    @Implementation
    protected void pushBoolean(boolean value) {
        push(value, ReadableType.Boolean);
    }

    @Implementation
    protected void pushDouble(double value) {
        push(value, ReadableType.Number);
    }

    @Implementation
    protected void pushInt(int value) {
        push((double) value, ReadableType.Number);
    }

    @Implementation
    protected void pushString(String value) {
        push(value, value == null ? ReadableType.Null : ReadableType.String);
    }

    @Implementation
    protected void pushNativeArray(ReadableNativeArray value) {
        push(value == null ? null : copyOf(value), value == null ? ReadableType.Null : ReadableType.Array);
    }

    @Implementation
    protected void pushNativeMap(ReadableNativeMap value) {
        push(value == null ? null : ShadowNativeMap.copyOf(value),
                value == null ? ReadableType.Null : ReadableType.Map);
    }
}
