// Stand-in for the native (C++) side of React Native's NativeArray: a Robolectric shadow holding
// each array's items and their ReadableTypes in Java, so that React Native's own Java array classes
// run unchanged (numbers as Double, nested maps and arrays as ReadableNativeMap/ReadableNativeArray).
package com.dravavia.stubs;

import com.facebook.jni.HybridData;
import com.facebook.react.bridge.NativeArray;
import com.facebook.react.bridge.ReadableNativeArray;
import com.facebook.react.bridge.ReadableType;
import java.util.ArrayList;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(value = NativeArray.class, isInAndroidSdk = false)
public class ShadowNativeArray {

    final ArrayList<Object> values = new ArrayList<>();
    final ArrayList<ReadableType> types = new ArrayList<>();

    void push(Object value, ReadableType type) {
        values.add(value);
        types.add(type);
    }

    /** A read-only copy of {@code array}, as the native side makes when it is put into another. */
    static ReadableNativeArray copyOf(ReadableNativeArray array) {
        ReadableNativeArray copy = ReflectionHelpers.callConstructor(ReadableNativeArray.class,
                ClassParameter.from(HybridData.class, null));
        ShadowNativeArray from = Shadow.extract(array);
        ShadowNativeArray to = Shadow.extract(copy);
        to.values.addAll(from.values);
        to.types.addAll(from.types);
        return copy;
    }

    @Implementation
    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("[");
        for (int i = 0; i < values.size(); i++) {
            out.append(i > 0 ? "," : "").append(ShadowNativeMap.json(values.get(i)));
        }
        return out.append(']').toString();
    }
}
