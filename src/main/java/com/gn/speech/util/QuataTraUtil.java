/*
 * Parses a URL-style query string into an Android Bundle of decoded string pairs.
 */
package com.gn.speech.util;

import android.os.Bundle;
import android.text.TextUtils;

import java.net.URLDecoder;

/*
 *  @description: 语音工具
 **/
public final class QuataTraUtil {

  /**
   * 获取参数数据包
   *
   * @param query 请求参数
   * @return {@link Bundle}
   */
  public static Bundle getBundle(String query) {
    Bundle bundle = new Bundle();
    if (query != null) {
      String[] split = query.split("&");
      for (String s : split) {
        // The limit of 2 keeps any later '=' in the value, so "k=a=b" gives key k and value "a=b".
        String[] split1 = s.split("=", 2);
        if (split1 != null && split1.length == 2) {
          String key = split1[0];
          String val = split1[1];
          // Pairs with an empty key or value are dropped, and a repeated key keeps its last value.
          if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(val)) {
            bundle.putString(URLDecoder.decode(key), URLDecoder.decode(val));
          }
        }
      }
    }
    return bundle;
  }
}
