/*
 * Sends door-lock requests to the cloud and downloads firmware packages. Most methods build a URL
 * with LockApi, optionally fill a HashMap body, and hand the call with LockApi's header map to
 * HttpProxy, which reports to the given ICallBack. download instead opens an HttpURLConnection
 * itself, streams the body to a fixed zip file in the OTA directory, and reports that file's
 * absolute path or a failure message.
 */
package cn.com.dravavia.gnblelib.modules.lock;

import android.os.Environment;
import android.util.Log;

import cn.com.dravavia.gnblelib.http.HttpProxy;
import cn.com.dravavia.gnblelib.http.ICallBack;
import cn.com.dravavia.gnblelib.modules.lock.dfu.OTAConfig;

import com.alibaba.fastjson.JSONArray;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

/***
 * 门锁相关代理
 */
public class LockAgent {

    private final String TAG = "LockAgent";

    private LockApi lockApi;

    public LockAgent() {
        lockApi = new LockApi();
    }

    private static LockAgent DEVICE_DELEGATE;

    /**
     * Lazily creates one shared agent; the constructor is public, so separately built instances
     * also work, each with its own LockApi.
     */
    public static LockAgent getAgent() {
        if (DEVICE_DELEGATE == null) {
            DEVICE_DELEGATE = new LockAgent();
        }
        return DEVICE_DELEGATE;
    }


    /***
     * 获取门锁最后的同步记录
     *
     */
    public void getLockLastIndex(String iotID, int actionType, ICallBack agentCallback) {
        // GET with no query map; actionType travels in the URL query instead.
        HttpProxy.getInstance().get(lockApi.GET_LOCK_LAST_INDEX(iotID, actionType), null, lockApi.getHead(), agentCallback);
    }

    /***
     * 门锁时间同步
     *
     */
    public void syncNtp(String iotID, String encryptStr, ICallBack agentCallback) {
        HttpProxy.getInstance().get(lockApi.SYNC_NTP(iotID, encryptStr), null, lockApi.getHead(), agentCallback);
    }

    /***
     * 门锁所有数据同步
     *
     */
    public void syncLockData(String iotId, String data, int actionType, ICallBack agentCallback) {
        HashMap<String, Object> postmap = new HashMap<>();
        postmap.put("actionType", actionType);  //1 用户管理，2 日志记录，3 授权用户
        postmap.put("data", data);
        // actionType and data go in the POST body rather than the URL.
        HttpProxy.getInstance().post(lockApi.SYNC_LOCK_DATA(iotId), postmap, lockApi.getHead(), agentCallback);
    }

    //验证门锁共享码
    public void verifyShareUser(String token, ICallBack agentCallback) {
        HttpProxy.getInstance().get(lockApi.VERIFY_SHARE_USER(token), null, lockApi.getHead(), agentCallback);
    }

    //添加门锁时构造门锁参数
    public void authDevice(String productKey, String deviceName, long timestamp, String sign, String signmethod, int reset, ICallBack agentCallback) {
        HashMap<String, Object> postmap = new HashMap<>();
        postmap.put("productKey", productKey);
        postmap.put("deviceName", deviceName);
        postmap.put("timestamp", timestamp);
        postmap.put("sign", sign);
        // clientId joins deviceName and productKey with a colon, so lock01 and pk1 give
        // lock01:pk1.
        postmap.put("clientId", deviceName + ":" + productKey);
        postmap.put("reset", reset);
        HttpProxy.getInstance().post(lockApi.AUTH_DEVICE(), postmap, lockApi.getHead(), agentCallback);
    }

    /**
     * 门锁关联
     * @param devices
     * @param agentCallback
     */
    public void bindLock(JSONArray devices, ICallBack agentCallback) {
        HashMap<String, Object> postmap = new HashMap<>();
        postmap.put("devices", devices);
        HttpProxy.getInstance().post(lockApi.BIND_LOCK(), postmap, lockApi.getHead(), agentCallback);
    }


    /***
     * 获取加密密
     *
     */
    public void applyEncryptSk(String iotId, String encryptStr, ICallBack agentCallback) {
        // encryptStr travels in the query string of a GET.
        HttpProxy.getInstance().get(lockApi.APPLY_ENCRYPT_SK(iotId, encryptStr), null, lockApi.getHead(), agentCallback);
    }

    /**
     * @param url
     * @param agentCallback
     */
    public void download(String url, ICallBack agentCallback) {
        // Runs blocking network and file I/O on the calling thread and calls the callback there,
        // so on Android it must be called off the main thread.
        HttpURLConnection conn = null;
        try {
            //内容下载的地址
            URL path = new URL(url);
            //打开连接
            conn = (HttpURLConnection) path.openConnection();
            //设置请求方式为get请求
            conn.setRequestMethod("GET");
            //设置连接超时为5秒
            conn.setConnectTimeout(5000);
            //获取请求结果码
            conn.connect();
            int code = conn.getResponseCode();
            // Only status 200 counts as success; any other code, even another 2xx, reports failure
            // and closes the connection.
            if (code != 200) {
                //请求url失败
                agentCallback.onFailure("请求url失败");
                conn.disconnect();
                return;
            }
            // A null file means the stream was null or writing failed with an IOException.
            File outFile = writeResponseBodyToDisk(conn.getInputStream());
            if (outFile != null) {
                agentCallback.onSuccess(outFile.getAbsolutePath());
            } else {
                agentCallback.onFailure("download error");
            }
            conn.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
            if (conn != null) {
                conn.disconnect();
            }
            agentCallback.onFailure(e.getMessage());
        }
    }

    private File writeResponseBodyToDisk(InputStream inputStream) {
        if (inputStream == null) {
            return null;
        }
        try {
            // The external storage root is only logged; the file goes into
            // OTAConfig.OTA_PACKAGE_DIR.
            File stord = Environment.getExternalStorageDirectory();
            File folder = new File(OTAConfig.OTA_PACKAGE_DIR);
            if (!folder.exists()) {
                folder.mkdirs();
            }
            // The same name is used on every download, so a new package overwrites the previous
            // one.
            File file = new File(folder, "nordic_update.zip");
            Log.d(TAG, "writeResponseBodyToDisk: " + stord.getAbsolutePath());
            InputStream is = inputStream;
            OutputStream os = null;
            try {
                os = new FileOutputStream(file);
                byte[] data = new byte[4096];
                // available() only reports bytes readable without blocking, so the logged total
                // can be smaller than the file.
                long total = is.available();
                long count = 0L;
                int length;
                // Copies in reads of up to 4096 bytes until end of stream, so a 10000-byte body
                // may arrive as 4096, 4096 and 1808 bytes.
                while ((length = is.read(data)) != -1) {
                    os.write(data, 0, length);
                    count += (long) length;
                    Log.d(TAG, "file download: " + count + " of " + total);
                }
                os.flush();
                return file;
            } finally {
                if (is != null) {
                    is.close();
                }
                if (os != null) {
                    os.close();
                }
            }
        } catch (IOException e) {
            return null;
        }
    }
}
