/*
 * HTTP client that a host app can supply through BleSdkConfig; init stores it, and
 * BleLibSDK.getIHttp returns it, or null when none was given.
 */
package cn.com.dravavia.gnblelib.http;

import java.util.Map;

public interface IHttp {
    void post(String url, Map<String, Object> params, Map<String, Object> header, final ICallBack callBack);
    void get(String url, Map<String, Object> params, Map<String, Object> header, final ICallBack callBack);
    void put(String url, Map<String, Object> params, Map<String, Object> header, final ICallBack callBack);
    void delete(String url, Map<String, Object> params, Map<String, Object> header, final ICallBack callBack);
}
