/*
 * Generic callback reporting either a typed result or an error message.
 */
package com.gn.speech.interfaze;

/*
 *  @description: 代理回调
 **/
public interface AgentCallback<T> {

  void onSuccess(T t);
  void onFailure(String errorMessage);

}
