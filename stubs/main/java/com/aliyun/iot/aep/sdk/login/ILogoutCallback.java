// Stand-in for the Aliyun IoT app SDK's ILogoutCallback (not served).
package com.aliyun.iot.aep.sdk.login;

public interface ILogoutCallback {
    void onLogoutSuccess();

    void onLogoutFailed(int code, String message);
}
