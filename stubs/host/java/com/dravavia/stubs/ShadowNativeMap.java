// Stand-in for the native (C++) side of React Native's NativeMap: a Robolectric shadow holding each
// map's entries and their ReadableTypes in Java, so that React Native's own Java map classes run
// unchanged. Numbers are held as Double, and a nested map or array as a ReadableNativeMap or
// ReadableNativeArray, as the native side hands them to Java.
package com.dravavia.stubs;

import com.facebook.jni.HybridData;
import com.facebook.react.bridge.NativeMap;
import com.facebook.react.bridge.ReadableNativeMap;
import com.facebook.react.bridge.ReadableType;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(value = NativeMap.class, isInAndroidSdk = false)
public class ShadowNativeMap {

    final LinkedHashMap<String, Object> values = new LinkedHashMap<>();
    final LinkedHashMap<String, ReadableType> types = new LinkedHashMap<>();

    void put(String key, Object value, ReadableType type) {
        values.put(key, value);
        types.put(key, type);
    }

    /** A read-only copy of {@code map}, as the native side makes when one map is put into another. */
    static ReadableNativeMap copyOf(ReadableNativeMap map) {
        ReadableNativeMap copy = ReflectionHelpers.callConstructor(ReadableNativeMap.class,
                ClassParameter.from(HybridData.class, null));
        ShadowNativeMap from = Shadow.extract(map);
        ShadowNativeMap to = Shadow.extract(copy);
        to.values.putAll(from.values);
        to.types.putAll(from.types);
        return copy;
    }

    /** JSON text of a value held by a native map or array. */
    static String json(Object value) {
        if (value instanceof String) {
            return JSONObject.quote((String) value);
        }
        if (value instanceof Double) {
            double d = (Double) value;
            return d == Math.rint(d) && Math.abs(d) < 1e15 ? String.valueOf((long) d) : String.valueOf(d);
        }
        return String.valueOf(value);
    }

    @Implementation
    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("{");
        for (Iterator<Map.Entry<String, Object>> it = values.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, Object> entry = it.next();
            out.append(JSONObject.quote(entry.getKey())).append(':').append(json(entry.getValue()));
            out.append(it.hasNext() ? "," : "");
        }
        return out.append('}').toString();
    }
}
