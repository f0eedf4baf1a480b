// Stand-in for MMKV's native library (libmmkv can't load here): a Robolectric shadow of
// com.tencent.mmkv.MMKV's native methods that keeps each MMKV instance in one of the app's
// SharedPreferences files ("mmkv_" + its id), so that MMKV's own Java runs unchanged. A double is
// held as its decimal text and a byte array as Base64 text.
package com.dravavia.stubs;

import android.content.Context;
import android.content.SharedPreferences;
import com.tencent.mmkv.MMKV;
import com.tencent.mmkv.MMKVLogLevel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Each instance keeps its values in plain SharedPreferences whatever its mode, crypt key or root
 * path, whereas MMKV encrypts a store opened with a crypt key, places it under the given root path
 * and can share it between processes.
 */
@Implements(value = MMKV.class, isInAndroidSdk = false)
public class ShadowMMKV {

    /** The MMKV ids, in the order they were first opened: a handle is its id's index plus one. */
    private static final List<String> ids = new ArrayList<>();

    @RealObject
    private MMKV realObject;

    @Implementation
    protected static String doInitialize(String rootDir, String cacheDir, MMKV.LibLoader loader,
                                         MMKVLogLevel logLevel, boolean wantLogReDirecting) {
        ReflectionHelpers.setStaticField(MMKV.class, "rootDir", rootDir);
        return rootDir;
    }

    private static synchronized long handle(String id) {
        if (!ids.contains(id)) {
            ids.add(id);
        }
        return ids.indexOf(id) + 1;
    }

    private static synchronized SharedPreferences prefs(long handle) {
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences("mmkv_" + ids.get((int) handle - 1), Context.MODE_PRIVATE);
    }

    /** The value under {@code key} when it is a {@code type}, else {@code defaultValue}. */
    private static <T> T get(long handle, String key, Class<T> type, T defaultValue) {
        Object value = prefs(handle).getAll().get(key);
        return type.isInstance(value) ? type.cast(value) : defaultValue;
    }

    private static boolean edit(long handle, Consumer<SharedPreferences.Editor> change) {
        SharedPreferences.Editor editor = prefs(handle).edit();
        change.accept(editor);
        return editor.commit();
    }

    @Implementation
    protected static long getMMKVWithID(String id, int mode, String cryptKey, String rootPath, long capacity) {
        return handle(id);
    }

    @Implementation
    protected static long getMMKVWithIDAndSize(String id, int size, int mode, String cryptKey) {
        return handle(id);
    }

    @Implementation
    protected static long getDefaultMMKV(int mode, String cryptKey) {
        return handle("mmkv.default");
    }

    @Implementation
    protected static boolean checkProcessMode(long handle) {
        // Always true in this stub, unlike MMKV, which returns false when the instance's process
        // mode does not match the one it was opened with.
        return true;
    }

    @Implementation
    protected boolean encodeBool(long handle, String key, boolean value) {
        return edit(handle, e -> e.putBoolean(key, value));
    }

    @Implementation
    protected boolean decodeBool(long handle, String key, boolean defaultValue) {
        return get(handle, key, Boolean.class, defaultValue);
    }

    @Implementation
    protected boolean encodeInt(long handle, String key, int value) {
        return edit(handle, e -> e.putInt(key, value));
    }

    @Implementation
    protected int decodeInt(long handle, String key, int defaultValue) {
        return get(handle, key, Number.class, defaultValue).intValue();
    }

    @Implementation
    protected boolean encodeLong(long handle, String key, long value) {
        return edit(handle, e -> e.putLong(key, value));
    }

    @Implementation
    protected long decodeLong(long handle, String key, long defaultValue) {
        return get(handle, key, Number.class, defaultValue).longValue();
    }

    @Implementation
    protected boolean encodeFloat(long handle, String key, float value) {
        return edit(handle, e -> e.putFloat(key, value));
    }

    @Implementation
    protected float decodeFloat(long handle, String key, float defaultValue) {
        return get(handle, key, Number.class, defaultValue).floatValue();
    }

    @Implementation
    protected boolean encodeDouble(long handle, String key, double value) {
        return edit(handle, e -> e.putString(key, Double.toString(value)));
    }

    @Implementation
    protected double decodeDouble(long handle, String key, double defaultValue) {
        String text = get(handle, key, String.class, null);
        try {
            return text != null ? Double.parseDouble(text) : get(handle, key, Number.class, defaultValue).doubleValue();
        } catch (NumberFormatException notADouble) {
            return defaultValue;
        }
    }

    @Implementation
    protected boolean encodeString(long handle, String key, String value) {
        return edit(handle, e -> e.putString(key, value));
    }

    @Implementation
    protected String decodeString(long handle, String key, String defaultValue) {
        return get(handle, key, String.class, defaultValue);
    }

    @Implementation
    protected boolean encodeSet(long handle, String key, String[] value) {
        return edit(handle, e -> e.putStringSet(key, value == null ? null : new HashSet<>(Arrays.asList(value))));
    }

    @Implementation
    protected String[] decodeStringSet(long handle, String key) {
        Set<?> set = get(handle, key, Set.class, null);
        return set == null ? null : set.toArray(new String[0]);
    }

    @Implementation
    protected boolean encodeBytes(long handle, String key, byte[] value) {
        return edit(handle, e -> e.putString(key, value == null ? null : Base64.getEncoder().encodeToString(value)));
    }

    @Implementation
    protected byte[] decodeBytes(long handle, String key) {
        String text = get(handle, key, String.class, null);
        try {
            return text == null ? null : Base64.getDecoder().decode(text);
        } catch (IllegalArgumentException notBytes) {
            return null;
        }
    }

    @Implementation
    protected boolean containsKey(long handle, String key) {
        return prefs(handle).contains(key);
    }

    @Implementation
    protected String[] allKeys(long handle, boolean filterExpire) {
        // filterExpire is ignored and no key ever expires here, whereas MMKV leaves expired keys
        // out when the flag is true.
        return prefs(handle).getAll().keySet().toArray(new String[0]);
    }

    @Implementation
    protected long count(long handle, boolean filterExpire) {
        // As with allKeys, filterExpire is ignored, so expired keys are never left out of the
        // count as MMKV does when the flag is true.
        return prefs(handle).getAll().size();
    }

    @Implementation
    protected void removeValueForKey(long handle, String key) {
        edit(handle, e -> e.remove(key));
    }

    @Implementation
    protected void removeValuesForKeys(String[] keys) {
        edit(ownHandle(), e -> {
            for (String key : keys) {
                e.remove(key);
            }
        });
    }

    @Implementation
    protected void clearAll() {
        edit(ownHandle(), SharedPreferences.Editor::clear);
    }

    private long ownHandle() {
        return ReflectionHelpers.getField(realObject, "nativeHandle");
    }
}
