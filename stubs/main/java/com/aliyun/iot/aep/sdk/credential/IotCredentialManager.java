// Stand-in for the Aliyun IoT app SDK's credential manager (not served). It keeps the credential
// in memory. Login ("/account/authCodeLogin" {authCode}) and refresh ("/account/refreshToken"
// {refreshToken}) are requests to the stand-in cloud, whose data
// {iotToken, iotTokenExpire, refreshToken, refreshTokenExpire} (expiries in seconds) becomes the
// credential.
package com.aliyun.iot.aep.sdk.credential;

import android.app.Application;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.iot.aep.sdk.apiclient.IoTAPIClientImpl;
import com.aliyun.iot.aep.sdk.apiclient.callback.IoTCallback;
import com.aliyun.iot.aep.sdk.apiclient.callback.IoTResponse;
import com.aliyun.iot.aep.sdk.apiclient.request.IoTRequest;
import com.aliyun.iot.aep.sdk.apiclient.request.IoTRequestBuilder;
import com.aliyun.iot.aep.sdk.credential.data.IoTCredentialData;
import com.aliyun.iot.aep.sdk.credential.listener.IoTTokenInvalidListener;
import java.util.Collections;

public final class IotCredentialManager {
    public interface IoTCredentialListener {
        void onRefreshIoTCredentialSuccess(IoTCredentialData credential);

        void onRefreshIoTCredentialFailed(IoTCredentialManageError error);
    }

    public static class IoTCredentialManageError {
        public final int errorCode;
        public final String detail;

        IoTCredentialManageError(int errorCode, String detail) {
            this.errorCode = errorCode;
            this.detail = detail;
        }
    }

    public static class IoTCredentialManageImpl {
        private static final IoTCredentialManageImpl INSTANCE = new IoTCredentialManageImpl();
        private volatile IoTCredentialData credential;
        private IoTTokenInvalidListener invalidListener;

        public static IoTCredentialManageImpl getInstance(Application app) {
            return INSTANCE;
        }

        public void setIotTokenInvalidListener(IoTTokenInvalidListener listener) {
            invalidListener = listener;
        }

        public IoTCredentialData getIoTCredential() {
            return credential;
        }

        public void clearIoTTokenInfo() {
            credential = null;
        }

        public boolean isIoTRefreshTokenExpired() {
            IoTCredentialData c = credential;
            return c == null || c.iotTokenCreateTime + c.refreshTokenExpireTime < System.currentTimeMillis();
        }

        public void asyncRefreshIoTCredential(IoTCredentialListener listener) {
            IoTCredentialData c = credential;
            request("/account/refreshToken", "refreshToken", c == null ? null : c.refreshToken, new IoTCallback() {
                @Override
                public void onFailure(IoTRequest request, Exception e) {
                    listener.onRefreshIoTCredentialFailed(new IoTCredentialManageError(-1, e.getMessage()));
                }

                @Override
                public void onResponse(IoTRequest request, IoTResponse response) {
                    if (response.getCode() == 200) listener.onRefreshIoTCredentialSuccess(credential);
                    else listener.onRefreshIoTCredentialFailed(
                            new IoTCredentialManageError(response.getCode(), response.getMessage()));
                }
            });
        }

        /** Sends an account request; a reply with code 200 replaces the credential. */
        public void request(String path, String key, String value, IoTCallback callback) {
            IoTRequest request = new IoTRequestBuilder().setPath(path).setApiVersion("1.0.0")
                    .setParams(Collections.singletonMap(key, value)).build();
            IoTAPIClientImpl.getInstance().send(request, new IoTCallback() {
                @Override
                public void onFailure(IoTRequest r, Exception e) {
                    callback.onFailure(r, e);
                }

                @Override
                public void onResponse(IoTRequest r, IoTResponse response) {
                    if (response.getCode() == 200 && response.getData() instanceof JSONObject) {
                        JSONObject data = (JSONObject) response.getData();
                        IoTCredentialData c = new IoTCredentialData();
                        c.iotToken = data.getString("iotToken");
                        c.refreshToken = data.getString("refreshToken");
                        c.iotTokenCreateTime = System.currentTimeMillis();
                        c.iotTokenExpireTime = data.getLongValue("iotTokenExpire") * 1000;
                        c.refreshTokenExpireTime = data.getLongValue("refreshTokenExpire") * 1000;
                        credential = c;
                    }
                    callback.onResponse(r, response);
                }
            });
        }

        /** The cloud rejected the token: it is dropped, so the next login check logs in again. */
        public void onTokenInvalid() {
            credential = null;
            if (invalidListener != null) invalidListener.onIoTTokenInvalid();
        }
    }

    private IotCredentialManager() {
    }
}
