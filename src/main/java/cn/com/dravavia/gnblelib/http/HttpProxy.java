/*
 * Maps the SDK's map-and-callback request style onto the GNHttpWrapper singleton. Each verb method
 * turns the header and parameter maps into string maps, wraps the ICallBack in an
 * HttpEventListener and forwards the call. HttpProxy keeps no request state of its own;
 * getInstance creates it on the first call.
 */
package cn.com.dravavia.gnblelib.http;

import com.dravavia.GNHttpWrapper;
import com.dravavia.listener.HttpEventListener;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class HttpProxy {
    private static HttpProxy httpInstance;
    public static HttpProxy getInstance(){
        if (httpInstance == null)
             httpInstance = new HttpProxy();
        return httpInstance;
    }
    /**
     * Parameter values may be of any type; transform turns them into strings before the POST.
     */
    public void post(String url, Map<String,?> params, Map<String,Object> header,final ICallBack callBack){
        Map<String,String> heads = transform(header);
        Map<String,String> body;
        body = transform(params);
        GNHttpWrapper.Companion.getInstance().POST(url,heads,body,transform(callBack));
    }

    /**
     * The string body is sent exactly as given; only the header map is converted.
     */
    public void post(String url, String params, Map<String,Object> header,final ICallBack callBack){
        Map<String,String> heads = transform(header);
        GNHttpWrapper.Companion.getInstance().POST(url,heads,params,transform(callBack));
    }

    public void get(String url, Map<String,Object> params, Map<String,Object> header,final ICallBack callBack){
        Map<String,String> heads = transform(header);
        GNHttpWrapper.Companion.getInstance().GET(url,heads,transform(params),transform(callBack));
    }

    public void put(String url, Map<String,Object> params, Map<String,Object> header,final ICallBack callBack){
        Map<String,String> heads = transform(header);
        GNHttpWrapper.Companion.getInstance().PUT(url,heads,transform(params),transform(callBack));
    }

    public void delete(String url, Map<String,Object> params, Map<String,Object> header,final ICallBack callBack){
        Map<String,String> heads = transform(header);
        GNHttpWrapper.Companion.getInstance().DELETE(url,heads,transform(params),transform(callBack));
    }

    /**
     * Only the second string of onSuccess reaches the caller. On failure the code and first string
     * are dropped, and a null message becomes "". callBack must be non-null, or either callback
     * throws when invoked.
     */
    private HttpEventListener transform(final ICallBack callBack) {
        return new HttpEventListener() {
            @Override
            public void onSuccess(String s, String s1) {
                callBack.onSuccess(s1);
            }

            @Override
            public void onFailed(int i, String s, String s1) {
                callBack.onFailure(s1 == null ? "" : s1);
            }
        };
    }

    /**
     * A null map gives an empty map, and null values drop their key. Map and Collection values
     * become JSON text; anything else uses toString. Example: {a:1, b:[2,3], c:null} gives {a:"1",
     * b:"[2,3]"}.
     */
    private Map<String,String> transform(Map<String,?> params) {
        HashMap<String,String> map = new HashMap<>();
        if (params == null)
            return map;
        for(Iterator<String> it = params.keySet().iterator(); it.hasNext();) {
            String key = it.next();
            Object value = params.get(key);
            if (value == null)
                continue;
            if (value instanceof Map) {
                map.put(key,new JSONObject((Map) value).toString());
            } else if (value instanceof Collection) {
                map.put(key,new JSONArray((Collection)value).toString());
            } else {
                map.put(key,value.toString());
            }
        }
        return map;
    }
}
