/*
 * Single-method listener receiving a login outcome as an integer code plus text.
 */
package com.gn.speech.model;

/*
 *  @description: 登录侦听器
 **/
public interface LoginListener {
  void onResult(int code, String info);
}
