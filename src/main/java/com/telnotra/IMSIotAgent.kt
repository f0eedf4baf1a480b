/*
 * Exposes an IoT device SDK to React Native JavaScript: each override forwards its arguments to
 * the single GNFeiYanSDK reference after logging. JavaScript numbers arrive as Double and are
 * truncated with toInt, while ReadableMap and ReadableArray arguments are turned into a HashMap or
 * an ArrayList first. Methods taking a Promise hand the SDK a callback from callRn, which turns
 * the SDK result into JSON and then into a React map to resolve the promise. Methods without a
 * Promise only start or stop SDK actions and report nothing back through this class.
 */
package com.telnotra

import android.text.TextUtils

import cn.com.dravavia.utils.ObjectTool
import cn.com.dravavia.utils.callback.GNCallback
import cn.com.dravavia.utils.log.GNSmartLog

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.module.annotations.ReactModule
import cn.com.dravavia.utils.JsonConvert
import com.telnotra.utils.Tool
import com.dravavia.telnotra.GNFeiYanSDK

import org.json.JSONObject

@ReactModule(name = IMSIotAgent.NAME)
class IMSIotAgent(reactContext: ReactApplicationContext) : NativeTelnotraSpec(reactContext) {
  /**
   * Every bridge call goes through this one reference, so any session or provisioning state lives
   * in the SDK, not in this module.
   */
  private val sdk = GNFeiYanSDK;



  override fun getName(): String {
    return NAME
  }

  override fun loginALBBAccount(promise: Promise) {
    GNSmartLog.d(TAG, "loginALBBAccount")
    sdk.login(callRn(promise))
  }

  override fun logoutALBBAccount(promise: Promise) {
    GNSmartLog.d(TAG, "logoutALBBAccount")
    sdk.logout(callRn(promise))
  }

  override fun startAddDevice(productKey: String) {
    GNSmartLog.d(TAG, "startAddDevice")
    // Uses link type 1 and an empty encrypt key; startAddDeviceWithProvisionMode lets the caller
    // choose both.
    sdk.startAddDevice(1, productKey, "")
  }

  override fun startAddDeviceByEncryptKey(productEncryptKey: String, productKey: String) {
    GNSmartLog.d(TAG, "startAddDevice")
    sdk.startAddDevice(1, productKey, productEncryptKey)
  }

  override fun startAddDeviceWithProvisionMode(
    linkType: Double,
    productKey: String,
    productEncryptKey: String
  ) {
    GNSmartLog.d(TAG, "startAddDevice")
    // A JavaScript value of 2.7 arrives as 2.7 and is truncated to 2 here.
    sdk.startAddDevice(linkType.toInt(), productKey, productEncryptKey)
  }

  override fun toggleProvision(
    productKey: String,
    ssid: String,
    password: String,
    timeout: String
  ) {
    GNSmartLog.d(TAG, "toggleProvision")
    // The timeout is passed through as a string, unparsed.
    sdk.toggleProvision(productKey, ssid, password, timeout)
  }

  override fun stopAddDevice() {
    GNSmartLog.d(TAG, "stopAddDevice")
    sdk.stopAddDevice()
  }

  override fun getDeviceToken(
    productKey: String,
    deviceName: String,
    timeout: String,
    promise: Promise
  ) {
    GNSmartLog.d(TAG, "getDeviceToken")
    sdk.getDeviceToken(productKey, deviceName, timeout, callRn(promise))
  }

  override fun bindDevice(
    productKey: String,
    deviceName: String,
    token: String,
    promise: Promise
  ) {
    GNSmartLog.d(TAG, "bindDevice")
    sdk.bindDevice(productKey, deviceName, token, callRn(promise))
  }

  override fun unbindDevice(iotId: String, promise: Promise) {
    GNSmartLog.d(TAG, "unbindDevice:iotId->$iotId")
    sdk.unbindDevice(iotId, callRn(promise))
  }

  override fun checkDeviceToken(
    token: String,
    deviceName: String,
    productKey: String,
    promise: Promise
  ) {
    GNSmartLog.d(TAG, "checkToken:iotId->$token;deviceName$deviceName;productKey$productKey")
    sdk.checkToken(token, deviceName, productKey, callRn(promise))
  }


  override fun setProperties(iotId: String, items: ReadableMap, promise: Promise) {
    GNSmartLog.d(TAG, "setProperties =====[iotId=$iotId;items=$items]")
    // The React map is copied into a HashMap so the SDK receives plain Java types.
    sdk.setProperties(iotId, Tool.toHashMap(items), callRn(promise))
  }

  override fun getProperties(iotId: String, promise: Promise) {
    GNSmartLog.d(TAG,"getProperties=====[iotId="+iotId)

    sdk.getProperties(iotId, callRn(promise))
  }

  override fun invokeService(
    iotId: String,
    serviceIdentifier: String,
    args: ReadableMap,
    promise: Promise
  ) {
    GNSmartLog.d(
      TAG,
      "invokeService:iotId->$iotId;serviceIdentifier->$serviceIdentifier;args->$args"
    )

    // TextUtils.isEmpty is true for both null and "", so the SDK is not called for a blank device
    // id.
    if (TextUtils.isEmpty(iotId)){
      val r =
        WritableNativeMap().apply {
          putInt("code", 100)
          putString("message", "别给空参数 求求了")
        }

      // The promise is resolved, not rejected, so JavaScript gets the code 100 map on its success
      // path and must inspect code itself.
      promise.resolve(r)
      return
    }
    sdk.invokeService(iotId, serviceIdentifier, Tool.toHashMap(args), callRn(promise))
  }

  override fun request(path: String, version: String, params: ReadableMap, promise: Promise) {
    GNSmartLog.d(
      TAG, "request=====[path=$path"
              + ";version=" + version
              + ";param=" + params
    )

    sdk.request(
      path, version, Tool.toHashMap(params), callRn(promise)
    )
  }

  override fun shareDevices(iotList: ReadableArray, targetIdentityId: String, promise: Promise) {
    GNSmartLog.d(TAG, "shareDevices")
    // toArrayList copies the React array into an ArrayList whose elements are plain Java values.
    sdk.shareDevices(iotList.toArrayList(), targetIdentityId, callRn(promise))
  }

  override fun getShareNoticeList(pageNo: Double, pageSize: Double, promise: Promise) {
    GNSmartLog.d(TAG, "getShareNoticeList")
    // Paging values are truncated, so a pageNo of 1.9 is sent as 1.
    sdk.getShareNoticeList(pageNo.toInt(), pageSize.toInt(), callRn(promise))
  }

  override fun querySharedDevice(pageNo: Double, pageSize: Double, promise: Promise) {
    GNSmartLog.d(TAG, "querySharedDevice")
    sdk.querySharedDevice(pageNo.toInt(), pageSize.toInt(), callRn(promise))
  }

  override fun confirmShare(recordIdList: ReadableArray, agree: Double, promise: Promise) {
    GNSmartLog.d(TAG, "confirmShare")
    // agree is truncated to an Int, so 1.0 becomes 1 and 0.5 becomes 0.
    sdk.confirmShare(recordIdList.toArrayList(), agree.toInt(), callRn(promise))
  }

  override fun cancelShare(recordIdList: ReadableArray, promise: Promise) {
    GNSmartLog.d(TAG, "cancelShare")
    sdk.cancelShare(recordIdList.toArrayList(), callRn(promise))
  }

  override fun queryIdentity(opType: Double, data: String, promise: Promise) {
    GNSmartLog.d(TAG, "queryIdentity")
    sdk.queryIdentity(opType.toInt(), data, callRn(promise))
  }

  override fun getBindListByDev(
    iotId: String,
    pageNo: Double,
    pageSize: Double,
    owned: Double,
    promise: Promise
  ) {
    GNSmartLog.d(TAG, "queryIdentity")
    // pageNo, pageSize and owned are each truncated from Double to Int before the call.
    sdk.getBindListByDev(iotId, pageNo.toInt(), pageSize.toInt(), owned.toInt(), callRn(promise))
  }

  override fun unbindByManager(
    targetIdentityId: String,
    iotIdList: ReadableArray,
    promise: Promise
  ) {
    GNSmartLog.d(TAG, "queryIdentity")
    // The id list is copied from the React array before the manager unbind call.
    sdk.unbindByManager(targetIdentityId, iotIdList.toArrayList(), callRn(promise))
  }

  override fun getOTAFirmware(iotId: String, promise: Promise) {
    GNSmartLog.d(TAG, "getOTAFirmware")
    sdk.getOTAFirmware(iotId, callRn(promise))
  }

  override fun startOTA(devices: ReadableArray, promise: Promise) {
    GNSmartLog.d(TAG, "startOTA")
    // Each element of devices is passed through toArrayList as whatever plain Java value it
    // converts to.
    sdk.startOTA(devices.toArrayList(), callRn(promise))
  }

  override fun getOTAProgress(iotId: String, promise: Promise) {
    GNSmartLog.d(TAG, "getOTAProgress")
    sdk.getOTAProgress(iotId, callRn(promise))
  }

  override fun cancelOTA(iotId: String, promise: Promise) {
    GNSmartLog.d(TAG, "cancelOTA")
    sdk.cancelOTA(iotId, callRn(promise))
  }

  // Resolves the promise with the SDK result converted to a React map
  private fun <T> callRn(promise: Promise): GNCallback<T> {
    return GNCallback { data ->
      val jsonObject = JSONObject(ObjectTool.stringify(data))
      GNSmartLog.d(TAG, "native->view:$jsonObject")
      // The same callback object should fire once per request, because a React Native promise only
      // settles the first time.
      promise.resolve(JsonConvert.jsonToReact(jsonObject))
    }
  }

  /**
   * NAME is shared by the annotation and getName, TAG labels every log line from this class.
   */
  companion object {
    const val NAME = "Telnotra"
    private const val TAG = "IMSIotAgent"
    private const val EVENT_NAME = "IMSIOT_MESSAGE"
  }
}
