/*
 * Single-method callback that receives one result value of type T.
 */
package cn.com.dravavia.utils.listener;

public interface OnFinishCallback<T> {
    void finish(T result);
}
