package com.dalriria.bundle.bundlectrl;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The stack of open bundle activities, oldest first. Each activity pushes itself when created and
 * pops itself when destroyed.
 */
public class ScreenManager {
    private static final ScreenManager manager = new ScreenManager();
    private final List<Activity> activities = new ArrayList<>();

    public static ScreenManager getManager() {
        return manager;
    }

    public synchronized void pushActivity(Activity activity) {
        activities.add(activity);
    }

    public synchronized void popActivity(Activity activity) {
        activities.remove(activity);
    }

    /** The newest activity, or null when none is open. */
    public synchronized Activity currentActivity() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1);
    }

    /** A copy of the stack, oldest first. */
    public synchronized List<Activity> getActivities() {
        return new ArrayList<>(activities);
    }

    public void finishAllActivity() {
        for (Activity activity : getActivities()) {
            activity.finish();
        }
    }
}
