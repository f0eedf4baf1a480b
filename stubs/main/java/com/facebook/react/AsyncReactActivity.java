/*
 * Stand-in for AsyncReactActivity, the multi-bundle ReactActivity that CustomerActivity extends
 * (not React Native's own class, and not served). It runs React Native's ReactActivity lifecycle
 * (delegate, host resume/pause/destroy, back press), but React Native's JavaScript engine can't load
 * here, so it runs no script: the delegate gets no component to start, and the screen shows an
 * empty root that carries the bundle's name as its tag.
 */
package com.facebook.react;

import android.os.Bundle;
import android.widget.FrameLayout;

import com.dalriria.bundle.bundlectrl.bean.RnBundle;

public abstract class AsyncReactActivity extends ReactActivity {

    /** Where a bundle's script comes from. */
    public enum ScriptType {
        ASSET,
        FILE,
        NETWORK
    }

    /** The bundle to run: its name, version, script source and path. */
    public RnBundle getBundle() {
        return new RnBundle();
    }

    public abstract String getBundleName();

    @Override
    protected String getMainComponentName() {
        return null;
    }

    @Override
    protected ReactActivityDelegate createReactActivityDelegate() {
        return new ReactActivityDelegate(this, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        root.setTag(getBundle().bundleName);
        setContentView(root);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
