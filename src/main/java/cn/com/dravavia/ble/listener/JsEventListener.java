/*
 * Listener that receives each event as a React Native WritableMap.
 */
package cn.com.dravavia.ble.listener;

import com.facebook.react.bridge.WritableMap;

public interface JsEventListener {
    void onEvent(WritableMap map);
}
