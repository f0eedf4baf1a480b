// Stand-in for the JNI side of React Native's WritableNativeMap (reactnativejni can't load here):
// a Robolectric shadow whose put methods fill the entries held by ShadowNativeMap, so that
// Arguments.createMap() and new WritableNativeMap() work with React Native's own Java.
package com.dravavia.stubs;

import com.facebook.jni.HybridData;
import com.facebook.react.bridge.ReadableNativeArray;
import com.facebook.react.bridge.ReadableNativeMap;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableNativeMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * Entries live only in the Java-side maps: initHybrid gives null here, where React Native's
 * creates the native HybridData that holds them.
 */
@Implements(value = WritableNativeMap.class, isInAndroidSdk = false)
public class ShadowWritableNativeMap extends ShadowReadableNativeMap {

    @Implementation
    protected static HybridData initHybrid() {
        return null;
    }

    @Implementation
    protected void putBoolean(String key, boolean value) {
        put(key, value, ReadableType.Boolean);
    }

    @Implementation
    protected void putDouble(String key, double value) {
        put(key, value, ReadableType.Number);
    }

    @Implementation
    protected void putInt(String key, int value) {
        put(key, (double) value, ReadableType.Number);
    }

    @Implementation
    protected void putNull(String key) {
        put(key, null, ReadableType.Null);
    }

    @Implementation
    protected void putString(String key, String value) {
        put(key, value, value == null ? ReadableType.Null : ReadableType.String);
    }

    @Implementation
    protected void putNativeMap(String key, ReadableNativeMap value) {
        put(key, value == null ? null : copyOf(value), value == null ? ReadableType.Null : ReadableType.Map);
    }

    @Implementation
    protected void putNativeArray(String key, ReadableNativeArray value) {
        put(key, value == null ? null : ShadowNativeArray.copyOf(value),
                value == null ? ReadableType.Null : ReadableType.Array);
    }

    @Implementation
    protected void mergeNativeMap(ReadableNativeMap source) {
        ShadowNativeMap from = Shadow.extract(source);
        values.putAll(from.values);
        types.putAll(from.types);
    }
}
