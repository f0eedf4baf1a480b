/*
 * Stand-in for CpuProfiler (com.knightboost, not served on Maven Central). init() starts sampling
 * once a second: usage is the process's CPU time over the wall time of the interval across all
 * cores, in percent; deviationRate is the change in usage since the previous sample, in
 * percentage points. Only what cn.com.dravavia.utils.system.SystemInfoHelper calls.
 */
package com.knightboost.cpuprofiler;

import android.os.Process;
import android.os.SystemClock;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class CpuProfiler {

    public interface Listener {
        void onCpuUsage(double usage, double deviationRate);
    }

    private final Listener listener;
    private ScheduledExecutorService executor;
    private long lastCpu;
    private long lastWall;
    private double lastUsage;

    public CpuProfiler(Listener listener) {
        this.listener = listener;
    }

    public synchronized void init() {
        if (executor != null) return;
        lastCpu = Process.getElapsedCpuTime();
        lastWall = SystemClock.elapsedRealtime();
        executor = Executors.newSingleThreadScheduledExecutor();
        executor.scheduleAtFixedRate(this::sample, 1, 1, TimeUnit.SECONDS);
    }

    private void sample() {
        long cpu = Process.getElapsedCpuTime();
        long wall = SystemClock.elapsedRealtime();
        long wallDelta = (wall - lastWall) * Runtime.getRuntime().availableProcessors();
        double usage = wallDelta > 0 ? 100.0 * (cpu - lastCpu) / wallDelta : 0;
        listener.onCpuUsage(usage, usage - lastUsage);
        lastCpu = cpu;
        lastWall = wall;
        lastUsage = usage;
    }
}
