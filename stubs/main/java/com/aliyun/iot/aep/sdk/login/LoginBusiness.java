// Stand-in for the Aliyun IoT app SDK's account login (not served), a sign-in service: the auth
// code is exchanged for a credential at the stand-in cloud (see IotCredentialManager). The
// session is that credential, which the caller clears on logout.
package com.aliyun.iot.aep.sdk.login;

import com.aliyun.iot.aep.sdk.apiclient.callback.IoTCallback;
import com.aliyun.iot.aep.sdk.apiclient.callback.IoTResponse;
import com.aliyun.iot.aep.sdk.apiclient.request.IoTRequest;
import com.aliyun.iot.aep.sdk.credential.IotCredentialManager.IoTCredentialManageImpl;

public class LoginBusiness {
    public static void authCodeLogin(String authCode, ILoginCallback callback) {
        IoTCredentialManageImpl.getInstance(null).request("/account/authCodeLogin", "authCode", authCode,
                new IoTCallback() {
                    @Override
                    public void onFailure(IoTRequest request, Exception e) {
                        callback.onLoginFailed(-1, String.valueOf(e.getMessage()));
                    }

                    @Override
                    public void onResponse(IoTRequest request, IoTResponse response) {
                        if (response.getCode() == 200) callback.onLoginSuccess();
                        else callback.onLoginFailed(response.getCode(), String.valueOf(response.getMessage()));
                    }
                });
    }

    public static void logout(ILogoutCallback callback) {
        callback.onLogoutSuccess();
    }
}
