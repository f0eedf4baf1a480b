/*
 * Stand-in for the BLE library cn.com.heaton.blelibrary (not served by any registry): a
 * RequestTask held in a DelayQueue, due delay ms after it is made. Tasks due together come out
 * by order, then in the order they were made.
 */
package cn.com.heaton.blelibrary.ble.queue;

import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class Task implements Delayed {
    private static final AtomicLong SEQUENCE = new AtomicLong();

    private final long due;
    private final int order;
    private final long sequence = SEQUENCE.getAndIncrement();
    private final RequestTask requestTask;

    public Task(int delay, int order, RequestTask requestTask) {
        this.due = System.currentTimeMillis() + delay;
        this.order = order;
        this.requestTask = requestTask;
    }

    public RequestTask getRequestTask() {
        return requestTask;
    }

    @Override
    public long getDelay(TimeUnit unit) {
        return unit.convert(due - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
    }

    @Override
    public int compareTo(Delayed other) {
        Task o = (Task) other;
        int c = Long.compare(due, o.due);
        if (c == 0) c = Integer.compare(order, o.order);
        return c != 0 ? c : Long.compare(sequence, o.sequence);
    }
}
