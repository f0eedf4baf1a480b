/*
 * Exposes beacon discovery, exploration and resolution to React Native under the name Mivefen,
 * forwarding each bridge call to GNBeaconWrapper. The conversion done here is light: JS arrays
 * become lists, nullable identifiers are defaulted for the resolve calls, and a numeric runtime is
 * truncated to an integer.
 */
package com.mivefen

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.module.annotations.ReactModule
import com.dravavia.beacon.GNBeaconWrapper

@ReactModule(name = MivefenModule.NAME)
class MivefenModule(reactContext: ReactApplicationContext) :
  NativeMivefenSpec(reactContext) {

  override fun subscribeDiscover(dn: String?, pid: String?) {

      GNBeaconWrapper.subscribeDiscover(dn, pid)

  }

  override fun unSubscribe(dn: String?, pid: String?) {
      GNBeaconWrapper.unSubscribe(dn, pid)

  }

  override fun addDevices(dns: ReadableArray) {
      val dnList = dns.toArrayList();
      // The cast is unchecked, so the JS array must hold only strings; any other element type
      // fails only later, when the wrapper reads it.
      GNBeaconWrapper.addDevices(dnList as MutableList<String>)
  }

  override fun cancelAddDevices(dns: ReadableArray) {
      val dnList = dns.toArrayList();
      GNBeaconWrapper.cancelAddDevices(dnList as MutableList<String>)
  }

  override fun exploreDevice(dn: String, duration: Double, degree: Double) {
      GNBeaconWrapper.exploreDevice(dn, duration, degree)
  }


  override fun exploreProductId(pid: String, duration: Double, degree: Double) {
      GNBeaconWrapper.exploreProductId(pid, duration, degree)
  }

  override fun stopExplore() {
      GNBeaconWrapper.unSubscribe("","")
  }

  override fun resolveDevice(dn: String?, duration: Double, degree: Double) {
      // A null dn from JS is passed on as an empty string, never as null.
      GNBeaconWrapper.resolveDevice(dn ?: "", duration, degree)
  }

  override fun resolveProductId(pid: String?, errRange: Double, runtime: Double, duration: Double, degree: Double) {
      // runtime arrives as a JS number and toInt truncates it toward zero, so 2.9 becomes 2.
      GNBeaconWrapper.resolveProductId(pid ?: "", errRange, runtime.toInt(), duration, degree)
  }

  override fun getName(): String {
    return NAME
  }

  companion object {
    const val NAME = "Mivefen"
  }
}
