package com.gn.speech;

/*
 *  @description: 空的
 **/
public final class R {

  private R() {
  }
}
