// Stands in for SoLoader's native-library loading (React Native's native libraries can't load
// here): init sets nothing up and loadLibrary loads nothing, so MainApplication's start runs as
// on a device.
package com.dravavia.stubs;

import android.content.Context;
import com.facebook.soloader.SoLoader;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = SoLoader.class, isInAndroidSdk = false)
public class ShadowSoLoader {

    @Implementation
    protected static void init(Context context, boolean nativeExopackage) {
    }

    @Implementation
    protected static boolean loadLibrary(String shortName) {
        return true;
    }
}
