/*
 * Registers the library's native modules with React Native. Each package load creates four new
 * modules in a fixed order, initializes BridgerHelper with the same context, and supplies no view
 * managers.
 */
package cn.com.dravavia.gnblelib;

import cn.com.dravavia.ble.BleBTAgent;
import cn.com.dravavia.gnblelib.modules.BleClient.BLEClientModule;
import cn.com.dravavia.gnblelib.modules.bleCom.BlueToothAgent;
import cn.com.dravavia.gnblelib.modules.lock.LockModule;
import cn.com.dravavia.utils.BridgerHelper;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BlePackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new BlueToothAgent(reactContext));
        modules.add(new BLEClientModule(reactContext));
        modules.add(new LockModule(reactContext));
        modules.add(new BleBTAgent(reactContext));
        BridgerHelper.init(reactContext);
        return modules;
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // The library provides native modules only, with no UI components.
        return Collections.emptyList();
    }
}
