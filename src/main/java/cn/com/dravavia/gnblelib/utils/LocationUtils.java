/*
 * Keeps one static location listener and the newest fix in a static field. updateLocation removes
 * any earlier listener and seeds the fix from the last known locations of the enabled network and
 * GPS providers. It then asks each of those providers for updates every second, with no minimum
 * distance, delivered on the main looper. getLocation only reads the stored fix, which may be null
 * until a provider answers. Both mutators are synchronized on the class and updateLocation
 * unregisters first, so one listener is registered at a time.
 */
package cn.com.dravavia.gnblelib.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.blankj.utilcode.util.Utils;

import cn.com.dravavia.utils.log.GNSmartLog;

/**
 * 定位：updateLocation 向网络和 GPS 定位请求更新并保留最新的位置，unregister 停止更新
 */
@SuppressLint("MissingPermission")
public class LocationUtils {

    private static final String TAG = "LocationUtils";

    private static volatile Location location;

    private static LocationListener listener;

    private static LocationManager getManager() {
        return (LocationManager) Utils.getApp().getSystemService(Context.LOCATION_SERVICE);
    }

    public static synchronized void updateLocation() {
        unregister();
        LocationManager manager = getManager();
        if (manager == null) {
            return;
        }
        listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location l) {
                location = l;
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        try {
            // Only enabled providers are listed, and of those only network and GPS are used.
            for (String provider : manager.getProviders(true)) {
                if (!LocationManager.NETWORK_PROVIDER.equals(provider) && !LocationManager.GPS_PROVIDER.equals(provider)) {
                    continue;
                }
                Location last = manager.getLastKnownLocation(provider);
                // Of the cached fixes, the one with the latest time wins.
                if (last != null && (location == null || last.getTime() > location.getTime())) {
                    location = last;
                }
                manager.requestLocationUpdates(provider, 1000L, 0f, listener, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            GNSmartLog.e(TAG, "无定位权限:" + e.getMessage());
        }
    }

    public static synchronized void unregister() {
        if (listener != null) {
            LocationManager manager = getManager();
            if (manager != null) {
                manager.removeUpdates(listener);
            }
            listener = null;
        }
    }

    public static Location getLocation() {
        return location;
    }
}
