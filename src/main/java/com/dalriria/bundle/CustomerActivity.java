/*
 * Hosts one React Native bundle per activity. The bundle name and version come from intent extras
 * and are copied into an RnBundle that the base activity reads through getBundle. The activity
 * registers itself with ScreenManager for its lifetime and reports each foreground and background
 * change to JavaScript.
 */
package com.dalriria.bundle;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.react.AsyncReactActivity;
import com.dalriria.bundle.bundlectrl.ScreenManager;
import com.dalriria.bundle.bundlectrl.bean.RnBundle;
import com.dalriria.bundle.bundlectrl.event.AppStateEvent;

public class CustomerActivity extends AsyncReactActivity {
  public static String BUNDLE_NAME = "bundle_name";
  public static String BUNDLE_PARAMS = "params";
  public static final String TAG = "CustomerActivity";

  public static String BUNDLE_VERSION = "bundle_version";
  private String mBundleName = "";
  private int version = 1;
  private final RnBundle mRnBundle = new RnBundle();

  private AlertDialog alertDialog;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Extras are read and the RnBundle is filled before super.onCreate, so getMainComponentName
    // and getBundle already return this intent's values when the base class starts up; a missing
    // version defaults to 1.
    Intent intent = this.getIntent();
    mBundleName = intent.getStringExtra(BUNDLE_NAME);
    version = intent.getIntExtra(BUNDLE_VERSION, 1);
    genRnBundle(mBundleName);
    super.onCreate(savedInstanceState);
    ScreenManager.getManager().pushActivity(this);
  }

  public void loadBundle(Intent intent) {
    mBundleName = intent.getStringExtra(BUNDLE_NAME);
    this.version = intent.getIntExtra(BUNDLE_VERSION, 1);
    genRnBundle(mBundleName);
    super.onCreate(intent.getExtras());
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    ScreenManager.getManager().popActivity(this);
  }

  @Override
  protected void onResume() {
    super.onResume();
    AppStateEvent.INSTANCE.sendPageStateToRn(mBundleName, true);
  }

  @Override
  protected void onPause() {
    super.onPause();
    AppStateEvent.INSTANCE.sendPageStateToRn(mBundleName, false);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public String getMainComponentName() {
    return mBundleName;
  }

  @Override
  public RnBundle getBundle() {
    return mRnBundle;
  }

  @Override
  public String getBundleName() {
    return mBundleName;
  }

  /**
   * Reads the mBundleName and version fields rather than its argument, so callers set those first.
   * A null or empty name leaves mRnBundle untouched, and the ASSET script type is set only outside
   * debug mode.
   */
  private void genRnBundle(String bundleName) {
    if (bundleName == null || bundleName.isEmpty()) {
      return;
    }
    if (!BundleCtrlWrapper.INSTANCE.isDebug()) {
      mRnBundle.scriptType = ScriptType.ASSET;
    }
    mRnBundle.bundleName = mBundleName;
    mRnBundle.version = version;
  }
}
