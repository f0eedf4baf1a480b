// Robolectric shadow of android.bluetooth.le.BluetoothLeAdvertiser, over Robolectric's own
// ShadowBluetoothLeAdvertiser (which keeps the last data of the three-argument start only). The
// platform's code still runs; after it accepts an advertisement, this keeps it "on the air" with its
// data until it is stopped or its timeout has passed (as the Bluetooth controller ends it), so that
// device stand-ins (e.g. stubs/host/.../beacon/BeaconDevice) can hear what the app advertises.
package com.dravavia.stubs;

import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.annotation.Filter;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;
import org.robolectric.util.ReflectionHelpers;

@Implements(BluetoothLeAdvertiser.class)
public class ShadowLeAdvertiser extends ShadowBluetoothLeAdvertiser {

    /** One advertisement on the air: who started it (its callback) and what it sends. */
    public static final class Advertisement {
        public final AdvertiseCallback callback;
        public final AdvertiseData data;
        final long endsAt;

        Advertisement(AdvertiseCallback callback, AdvertiseData data, long endsAt) {
            this.callback = callback;
            this.data = data;
            this.endsAt = endsAt;
        }
    }

    @RealObject private BluetoothLeAdvertiser realAdvertiser;

    private final Map<AdvertiseCallback, Advertisement> advertisements = new LinkedHashMap<>();

    /** The advertisements of this advertiser on the air now, oldest first. */
    public List<Advertisement> onAir() {
        synchronized (advertisements) {
            long now = System.currentTimeMillis();
            advertisements.values().removeIf(a -> a.endsAt <= now);
            return new ArrayList<>(advertisements.values());
        }
    }

    @Filter(order = Filter.Order.AFTER)
    protected void startAdvertising(AdvertiseSettings settings, AdvertiseData data, AdvertiseData scanResponse,
            AdvertiseCallback callback) {
        // Only what the platform took (it refuses e.g. data over 31 bytes) goes on the air.
        Map<?, ?> accepted = ReflectionHelpers.getField(realAdvertiser, "mLegacyAdvertisers");
        if (!accepted.containsKey(callback)) return;
        int timeout = settings.getTimeout();
        synchronized (advertisements) {
            advertisements.put(callback, new Advertisement(callback, data,
                    timeout > 0 ? System.currentTimeMillis() + timeout : Long.MAX_VALUE));
        }
    }

    @Filter(order = Filter.Order.AFTER)
    protected void stopAdvertising(AdvertiseCallback callback) {
        synchronized (advertisements) {
            advertisements.remove(callback);
        }
    }
}
