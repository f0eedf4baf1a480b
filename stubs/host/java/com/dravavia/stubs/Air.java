// The radio of the device stand-ins: a daemon thread that, until interrupted, hands a tick to the
// main looper every period (each tick shows the devices in range to the running scans).
package com.dravavia.stubs;

import android.os.Handler;
import android.os.Looper;

public final class Air {
    private Air() {
    }

    public static Thread start(String name, long periodMs, Runnable onMain) {
        Handler main = new Handler(Looper.getMainLooper());
        Thread air = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                main.post(onMain);
                try {
                    Thread.sleep(periodMs);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, name);
        air.setDaemon(true);
        air.start();
        return air;
    }
}
