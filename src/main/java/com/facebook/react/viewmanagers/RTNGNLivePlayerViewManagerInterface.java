/*
 * Lists the player operations a view manager must supply for the delegate to dispatch commands.
 * Each method takes the target view first, then the command's arguments in the order the delegate
 * reads them from the array.
 */
package com.facebook.react.viewmanagers;

import android.view.View;

public interface RTNGNLivePlayerViewManagerInterface<T extends View> {
  void setVoiceChangeType(T view, int audioChangeType);
  void setDataSource(T view, String url, int type, int width, int height);
  void stop(T view);
  void pause(T view);
  void mute(T view, boolean value);
  void restore(T view);
  void restoreZoom(T view);
  void setPlaySpeed(T view, int playSpeed);
  void startFYDevice(T view, String url);
  void seekToDuration(T view, int pos);
  /**
   * The four ints after url are read from array indexes 1 through 4.
   */
  void startFYVodWithIotid(T view, String url, int token, int accessKeyId, int accessKeySecret, int secureToken);
  void nextFrame(T view);
  void startVodWithDevice(T view, String playURL, boolean isAutoPlay, String videoUri, String audioUri);
  void startWithDevice(T view, String playURL, String dtsURL, boolean isAutoPlay, String videoUri, String audioUri);
  void startVodWithHLSPath(T view, String url, int audioChangeType);
  void startIntercom(T view, String playURL, boolean talkOnly, String videoUri, String audioUri);
  void startFYIntercom(T view, String url, int audioChangeType);
  void stopIntercom(T view);
}
