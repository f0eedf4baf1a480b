/*
 * Holds the BLE write tasks that are waiting to be sent, shared across the process through one
 * lazily built instance backed by a DelayQueue. LockClient adds packets and takes out one task for
 * each completed write.
 */
package cn.com.dravavia.gnblelib.basic.bleLock;

import cn.com.heaton.blelibrary.ble.queue.RequestTask;
import cn.com.heaton.blelibrary.ble.queue.Task;

import java.util.concurrent.DelayQueue;

public class LockQueue {
    /**
     * volatile is needed for the double-checked locking, so other threads never see a half-built
     * instance.
     */
    private static volatile LockQueue sInstance = null;
    protected DelayQueue<Task> delayQueue = new DelayQueue<>();

    //DCL 懒汉单例
    public static LockQueue getInstance() {

        if (sInstance == null) {
            synchronized (LockQueue.class) {
                if (sInstance == null) {
                    sInstance = new LockQueue();
                }
            }
        }
        return sInstance;
    }

    /**
     * take() blocks until a task is available, so callers check isEmpty first. It returns null
     * when the wait is interrupted or the task holds no request.
     */
    public RequestTask getWriteTask() {
        try {
            Task writeTask = delayQueue.take();
            if (writeTask != null) {
                RequestTask requestTask = writeTask.getRequestTask();
                if (requestTask != null) {
                    return requestTask;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public void putWriteTask(RequestTask requestTask) {
        Task task = new Task(0, 0, requestTask);
        delayQueue.put(task);
    }

    public boolean isEmpty() {
        return delayQueue.isEmpty();
    }

    public void remove(Task task) {
        delayQueue.remove(task);
    }

    public void clear() {
        delayQueue.clear();
    }
}
