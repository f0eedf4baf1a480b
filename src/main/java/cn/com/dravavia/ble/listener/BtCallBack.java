/*
 * Callback carrying an integer status code and a payload of type T.
 */
package cn.com.dravavia.ble.listener;

public interface BtCallBack<T> {
    void call(int code, T data);
}
