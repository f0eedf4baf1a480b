// Stand-in for the Aliyun IoT API client (not served): sends each IoTRequest to the stand-in cloud
// as POST http://<defaultHost><path> with the JSON payload {id, apiVer, iotToken, params} (the
// iotToken only for "iotAuth" requests) and hands the JSON reply on as an IoTResponse. A reply
// with code 401 tells the credential manager that the token is no longer valid.
package com.aliyun.iot.aep.sdk.apiclient;

import android.util.Log;
import com.alibaba.cloudapi.sdk.model.ApiResponse;
import com.alibaba.fastjson.JSON;
import com.aliyun.iot.aep.sdk.apiclient.callback.IoTCallback;
import com.aliyun.iot.aep.sdk.apiclient.callback.IoTResponseImpl;
import com.aliyun.iot.aep.sdk.apiclient.request.IoTRequest;
import com.aliyun.iot.aep.sdk.apiclient.request.IoTRequestWrapper;
import com.aliyun.iot.aep.sdk.apiclient.tracker.Tracker;
import com.aliyun.iot.aep.sdk.credential.IotCredentialManager.IoTCredentialManageImpl;
import com.aliyun.iot.aep.sdk.credential.data.IoTCredentialData;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class IoTAPIClientImpl {
    private static final IoTAPIClientImpl INSTANCE = new IoTAPIClientImpl();
    private final OkHttpClient http = new OkHttpClient();
    private final List<Tracker> trackers = new CopyOnWriteArrayList<>();
    private String defaultHost;
    private boolean debug;

    public static IoTAPIClientImpl getInstance() {
        return INSTANCE;
    }

    /** host[:port] of the stand-in cloud. */
    public String getDefaultHost() {
        return defaultHost;
    }

    public void setDefaultHost(String defaultHost) {
        this.defaultHost = defaultHost;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void registerTracker(Tracker tracker) {
        trackers.add(tracker);
    }

    public void send(IoTRequest request, IoTCallback callback) {
        IoTCredentialData credential = IoTCredentialManageImpl.getInstance(null).getIoTCredential();
        IoTRequestWrapper wrapper = new IoTRequestWrapper(request,
                "iotAuth".equals(request.getAuthType()) && credential != null ? credential.iotToken : null);
        for (Tracker t : trackers) t.onSend(request);
        String body = JSON.toJSONString(wrapper.getPayload());
        if (debug) Log.d("IoTAPIClient", defaultHost + request.getPath() + " " + body);
        Request post;
        try {
            // Unlike the SDK's client, which sends each call through the cloud API gateway and
            // signs it with the app key and secret, this stub posts plain HTTP to the default host
            // with no signature.
            post = new Request.Builder().url("http://" + defaultHost + request.getPath())
                    .post(RequestBody.create(body, MediaType.get("application/json"))).build();
        } catch (IllegalArgumentException e) {
            fail(wrapper, callback, e);
            return;
        }
        for (Tracker t : trackers) t.onRealSend(wrapper);
        http.newCall(post).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                fail(wrapper, callback, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                IoTResponseImpl reply;
                try (Response r = response) {
                    byte[] raw = r.body().bytes();
                    ApiResponse gateway = new ApiResponse(r.code(), r.message(), null);
                    gateway.setHeaders(r.headers().toMultimap());
                    gateway.setBody(raw);
                    reply = new IoTResponseImpl(raw, gateway);
                } catch (IOException | RuntimeException e) {
                    fail(wrapper, callback, e);
                    return;
                }
                if (debug) Log.d("IoTAPIClient", new String(reply.getRawData()));
                if (reply.getCode() == 401) IoTCredentialManageImpl.getInstance(null).onTokenInvalid();
                for (Tracker t : trackers) t.onRawResponse(wrapper, reply);
                for (Tracker t : trackers) t.onResponse(request, reply);
                callback.onResponse(request, reply);
            }
        });
    }

    private void fail(IoTRequestWrapper wrapper, IoTCallback callback, Exception e) {
        for (Tracker t : trackers) t.onRawFailure(wrapper, e);
        for (Tracker t : trackers) t.onFailure(wrapper.getRequest(), e);
        callback.onFailure(wrapper.getRequest(), e);
    }
}
