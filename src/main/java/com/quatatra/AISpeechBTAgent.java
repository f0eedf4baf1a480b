/*
 * Implements the Quatatra speech-auth bridge by forwarding JS calls to QuataTraHelper.INSTANCE and
 * turning its results into maps built by BridgeHelper. openAuth unpacks a JS map and delegates to
 * openAuthWithIotId, which starts the helper's login and resolves the promise from its callback.
 * logout and isNeedLoginDca clear or read the same helper's login state.
 */
package com.quatatra;

import cn.com.dravavia.utils.log.GNSmartLog;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.module.annotations.ReactModule;
import com.gn.speech.QuataTraHelper;
import com.gn.speech.bean.SpeechOpenAuthParam;
import com.quatatra.utils.BridgeHelper;

/**
 * The module is registered under NAME. This annotation, getName and QuatatraPackage all rely on
 * the same "Quatatra" string.
 */
@ReactModule(name = AISpeechBTAgent.NAME)
public class AISpeechBTAgent extends NativeQuatatraSpec {
    private static final String TAG = "AISpeechBTAgent";
    public static final String NAME = "Quatatra";

    public AISpeechBTAgent(ReactApplicationContext context) {
        super(context);
    }

    @Override
    public void initializeSpeech() {
        GNSmartLog.d(TAG,"initializeSpeech");
    }

    @Override
    public void openAuthWithIotId(String iotId, String productKey, String deviceName, String keyword, String ossConfigurePath, Promise promise) {
        GNSmartLog.d(TAG,"openAuthWithIotId");

        // The constructor takes keyword and ossConfigurePath before deviceName, unlike this
        // method's parameter order, so the arguments must not be reordered to match.
        SpeechOpenAuthParam param = new SpeechOpenAuthParam(iotId,productKey,keyword,ossConfigurePath,deviceName);
        QuataTraHelper.INSTANCE.login(param, (code, msg) -> {
            promise.resolve(BridgeHelper.INSTANCE.getResponse(code, msg, new WritableNativeMap()));
        });
    }

    @Override
    public void openAuth(ReadableMap param, Promise promise) {
        GNSmartLog.d(TAG,"openAuth");
        try {
            // The JS keys differ from the parameter names: productId becomes productKey, clientId
            // becomes deviceName, skillid becomes keyword and skillVersion becomes
            // ossConfigurePath.
            String iotId = param.getString("iotId");
            String productKey = param.getString("productId");
            String deviceName = param.getString("clientId");
            String keyword = param.getString("skillid");
            String ossConfigurePath = param.getString("skillVersion");

            openAuthWithIotId(iotId, productKey, deviceName, keyword, ossConfigurePath, promise);
        } catch (Exception e) {
            e.printStackTrace();
            // Failures are resolved with the exception message rather than rejected;
            // String.valueOf turns a null message into the text "null".
            promise.resolve(BridgeHelper.INSTANCE.getFail(String.valueOf(e.getMessage())));
        }
    }

    @Override
    public void logout(Promise promise) {
        GNSmartLog.d(TAG,"logout");
        QuataTraHelper.INSTANCE.logout();
        promise.resolve(BridgeHelper.INSTANCE.getSuccess(new WritableNativeMap()));
    }

    @Override
    public boolean isNeedLoginDca() {
        GNSmartLog.d(TAG,"an");
        // Returns true when the helper reports no login, so JS synchronously gets the inverse of
        // isLogin.
        return !QuataTraHelper.INSTANCE.isLogin();
    }

    @Override
    public String getName() {
        GNSmartLog.d(TAG,"  public");
        return AISpeechBTAgent.NAME;
    }
}
