/*
 * Callback that reports an outcome as a done flag, a payload and a message.
 */
package cn.com.dravavia.utils.listener;

public interface GnCallback<T> {
    void call(boolean done, T data, String msg);
}
