/*
 * Completion listener that receives an int id alongside a typed result.
 */
package cn.com.dravavia.utils.listener;

public interface OnCompleteListener<T> {
    void onComplete(int id, T result);
}
