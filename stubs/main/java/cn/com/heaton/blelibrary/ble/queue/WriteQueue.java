/*
 * Stand-in for the BLE library cn.com.heaton.blelibrary (not served by any registry): the queue
 * behind Ble.writeQueue. Each task is written when its delay has passed; isEmpty says whether
 * writes are still waiting.
 */
package cn.com.heaton.blelibrary.ble.queue;

import android.os.Handler;
import android.os.Looper;

import cn.com.heaton.blelibrary.ble.Ble;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WriteQueue {
    private static final WriteQueue INSTANCE = new WriteQueue();

    private final List<RequestTask> pending = Collections.synchronizedList(new ArrayList<>());
    private Handler handler;

    public static WriteQueue getInstance() {
        return INSTANCE;
    }

    public boolean isEmpty() {
        return pending.isEmpty();
    }

    public synchronized void put(int delay, RequestTask task) {
        if (handler == null) handler = new Handler(Looper.getMainLooper());
        pending.add(task);
        handler.postDelayed(() -> {
            if (pending.remove(task)) Ble.getInstance().write(task);
        }, delay);
    }
}
