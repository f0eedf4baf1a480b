/*
 * Forwards commands for a live-player view to the view manager it wraps. setProperty declares no
 * player props, so every property goes to the base delegate. receiveCommand matches the command
 * name, reads each argument by position from the array and calls one
 * RTNGNLivePlayerViewManagerInterface method with the view.
 */
package com.facebook.react.viewmanagers;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.uimanager.BaseViewManagerDelegate;
import com.facebook.react.uimanager.BaseViewManagerInterface;

public class RTNGNLivePlayerViewManagerDelegate<T extends View, U extends BaseViewManagerInterface<T> & RTNGNLivePlayerViewManagerInterface<T>> extends BaseViewManagerDelegate<T, U> {
  public RTNGNLivePlayerViewManagerDelegate(U viewManager) {
    super(viewManager);
  }
  @Override
  public void setProperty(T view, String propName, @Nullable Object value) {
    // With only a default case, every prop name is handled by BaseViewManagerDelegate.
    switch (propName) {
      default:
        super.setProperty(view, propName, value);
    }
  }

  @Override
  public void receiveCommand(@NonNull T view, String commandName, @Nullable ReadableArray args) {
    // A name that matches no case is ignored. Commands with parameters need a non-null args array
    // whose entries have the types read; commands without parameters never touch args, so null
    // works for them.
    switch (commandName) {
      case "setVoiceChangeType":
        mViewManager.setVoiceChangeType(view, args.getInt(0));
        break;
      case "setDataSource":
        // Arguments are positional, so args ["u", 0, 640, 480] give url "u", type 0, width 640 and
        // height 480.
        mViewManager.setDataSource(view, args.getString(0), args.getInt(1), args.getInt(2), args.getInt(3));
        break;
      case "stop":
        mViewManager.stop(view);
        break;
      case "pause":
        mViewManager.pause(view);
        break;
      case "mute":
        mViewManager.mute(view, args.getBoolean(0));
        break;
      case "restore":
        mViewManager.restore(view);
        break;
      case "restoreZoom":
        mViewManager.restoreZoom(view);
        break;
      case "setPlaySpeed":
        mViewManager.setPlaySpeed(view, args.getInt(0));
        break;
      case "startFYDevice":
        mViewManager.startFYDevice(view, args.getString(0));
        break;
      case "seekToDuration":
        mViewManager.seekToDuration(view, args.getInt(0));
        break;
      case "startFYVodWithIotid":
        mViewManager.startFYVodWithIotid(view, args.getString(0), args.getInt(1), args.getInt(2), args.getInt(3), args.getInt(4));
        break;
      case "nextFrame":
        mViewManager.nextFrame(view);
        break;
      case "startVodWithDevice":
        mViewManager.startVodWithDevice(view, args.getString(0), args.getBoolean(1), args.getString(2), args.getString(3));
        break;
      case "startWithDevice":
        // Here the autoplay flag is at index 2, while startVodWithDevice reads it at index 1.
        mViewManager.startWithDevice(view, args.getString(0), args.getString(1), args.getBoolean(2), args.getString(3), args.getString(4));
        break;
      case "startVodWithHLSPath":
        mViewManager.startVodWithHLSPath(view, args.getString(0), args.getInt(1));
        break;
      case "startIntercom":
        mViewManager.startIntercom(view, args.getString(0), args.getBoolean(1), args.getString(2), args.getString(3));
        break;
      case "startFYIntercom":
        mViewManager.startFYIntercom(view, args.getString(0), args.getInt(1));
        break;
      case "stopIntercom":
        mViewManager.stopIntercom(view);
        break;
    }
  }

}
