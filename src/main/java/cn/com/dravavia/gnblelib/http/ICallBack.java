/*
 * Request outcome for HttpProxy and IHttp: success text or failure message.
 */
package cn.com.dravavia.gnblelib.http;

public interface ICallBack {
    void onSuccess(final String result);

    void onFailure(final String message);
}
