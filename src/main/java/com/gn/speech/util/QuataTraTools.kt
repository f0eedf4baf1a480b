/*
 * Generates a random 32-byte secret as unpadded URL-safe Base64 and derives its SHA-256 challenge
 * in the same encoding. genCodeVerifier's output is meant to be fed to genCodeChallenge, and both
 * share the base64 helper.
 */
package com.gn.speech.util

import android.util.Base64

import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom

object QuataTraTools {

  fun genCodeVerifier():String{
    var arr=ByteArray(32)
    var r = SecureRandom()
    for (i in 0 until 32){
      // nextInt(256) yields 0..255, and toByte wraps values above 127 to negatives, so each byte
      // covers the full signed range.
      arr[i]=r.nextInt(256).toByte()
    }
    return base64(arr);
  }

  // URL-safe Base64 without padding
  private fun base64(bytes:ByteArray):String{

    var encoded="";
    encoded = Base64.encodeToString(bytes, Base64.DEFAULT);
    // For 32 input bytes DEFAULT yields 44 characters ending in one '=' and a newline, so keeping
    // parts[0] leaves 43 characters and drops both.
    var parts=encoded.split("=")

    encoded = parts[0];
    encoded = encoded.replace("+", "-");
    encoded = encoded.replace("/", "_");
    return encoded
  }

  fun genCodeChallenge(codeVerifier:String):String{
    val digest = digest(codeVerifier);
    return base64(digest)
  }

  /**
   * Returns the 32-byte SHA-256 hash of the UTF-8 bytes of text.
   */
  private fun digest(text:String):ByteArray{
    var messageDigest: MessageDigest? = null
    try {
      messageDigest = MessageDigest.getInstance("SHA-256")
    } catch (e: NoSuchAlgorithmException) {
      e.printStackTrace()
    }
    try {
      val charset = Charset.forName("UTF-8")
      val bytes = text.toByteArray(charset)
      messageDigest!!.update(bytes)
    } catch (e: UnsupportedEncodingException) {
      e.printStackTrace()
    }
    return messageDigest!!.digest()
  }
}
