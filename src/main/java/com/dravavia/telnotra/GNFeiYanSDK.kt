/*
 * Exposes one singleton facade over FyLiveVideoSdk for login, device provisioning and binding,
 * properties, services, sharing, OTA updates and raw API requests. Almost every method logs its
 * name and then passes its arguments and callback unchanged to the single lazily created api
 * instance, so results come back through the caller's GNCallback. The exception is startAddDevice,
 * whose progress is not returned to a callback but wrapped by sendEvent and posted on a
 * LiveEventBus channel. Callers therefore need both a callback for request results and a bus
 * observer for add-device notifications.
 */
package com.dravavia.telnotra

import cn.com.dravavia.utils.callback.GNCallback
import com.dravavia.telnotra.model.FyLiveVideoSdk
import com.jeremyliao.liveeventbus.LiveEventBus
import com.jeremyliao.liveeventbus.core.Observable
import org.json.JSONObject

/**
 * Kotlin object, so every caller in the process shares the same api instance and any state it
 * keeps between calls, such as the login session.
 */
object GNFeiYanSDK {
    private const val TAG = "GNFeiYanSDK"
    /**
     * Built on the first access from any method, not when the object loads; Kotlin's default lazy
     * is synchronized, so concurrent first calls still create only one FyLiveVideoSdk.
     */
    private val api:FyLiveVideoSdk by lazy{
        FyLiveVideoSdk()
    }

    private const val EVENT_NAME = "IMSIOT_MESSAGE"

    /**
     * 初始化SDK
     */
    fun init(){
        // Each method writes a fixed description string through the package Log object before
        // delegating, so the text reflects the signature and never the argument values.
        Log.d(TAG,"init")
        api.init()
    }
    /**
     * 发起登录
     * [call]令牌成功回调|Callback
     */
    fun login(call: GNCallback<Boolean>){
        Log.d(TAG,"login")
        api.login(call)
    }

    fun logout(call: GNCallback<Boolean>){
        Log.d(TAG,"logout)")
        api.logout(call)
    }

    /**
     * Starts the add-device flow; it takes no callback because every notification is reported
     * through sendEvent instead.
     */
    fun startAddDevice(
        linkType:Int,
        productKey:String,
        productEncryptKey:String)
    {
        Log.d(TAG,"startAddDevice(linkType: Int, productKey)")
        // Each notification pair (s, data) from the api becomes one bus post, e.g. s = "found"
        // with its JSON data is posted as
        // {"type":"found","event":"gn_feiyan_event","message":data}.
        api.startAddDevice(linkType,productKey,productEncryptKey) { s, data ->
            sendEvent(s, data)
        }
    }
    /**
     * 智能设备接入
     * [productKey] 产品Key|ProductKey
     * [deviceName] 设备名称|DeviceName
     * [token]      配网令牌|Token
     */
    fun bindDevice(productKey: String, deviceName: String, token: String,call: GNCallback<JSONObject>){
        Log.d(TAG,"bindDevice(productKey: String, deviceName: String, token: String)")

        // The caller's callback goes straight to the api, so success, failure and the JSONObject
        // shape are decided there, not in this facade.
        api.bindDevice(productKey,deviceName,token,call)
    }
    /**
     * 开启配网
     * [productKey] 产品Key|ProductKey
     * [ssid]       SSID|SSID
     * [password]   Password|Password
     * [timeout]    超时时间 | Timeout
     */
    fun toggleProvision(productKey:String, ssid: String, password: String, timeout: String){
        Log.d(TAG,"toggleProvision(productKey: String, ssid: String, password)")

        // No callback or event is wired here; timeout stays a String and is passed along without
        // parsing or range checks.
        api.toggleProvision(productKey,ssid,password,timeout)
    }
    /**
     * 停止配网
     */
    fun stopAddDevice(){
        Log.d(TAG,"stopAddDevice")

        // Only delegates; any listener still observing the bus must handle the flow ending on its
        // own.
        api.stopAddDevice()
    }
    /**
     * 获取配网 Token
     * [productKey] 产品Key|ProductKey
     * [deviceName] 设备名称|DeviceName
     * [timeout]    超时时间|Timeout
     */
    fun getDeviceToken(productKey: String, deviceName: String, timeout: String, call: GNCallback<JSONObject>){
        Log.d(TAG,"getDeviceToken(productKey: String, deviceName: String, timeout: String)")

        api.getDeviceToken(productKey, deviceName, timeout, call)
    }
    /**
     * 解绑设备
     * [iotId] 设备唯一ID
     */
    fun unbindDevice(iotId: String,call: GNCallback<JSONObject>){
        Log.d(TAG,"unbindDevice(iotId: String)")

        api.unbindDevice(iotId, call)
    }

    /**
     * 主动设置设备属性
     * [iotId] 设备唯一ID|IotID
     * [items] 属性值都封装到 HashMap| Attribute values are encapsulated in HashMap
     * 示例 Example:
     * val param = HashMap<String, Any>()
     * param["LightSwitch"]  = 0
     * param["WorkMode"]  = 2
     * param["LightBrightValue"] = 30
     * 其中 LightSwitch 是设备属性值
     */
    fun setProperties(iotId: String, items: HashMap<String, Any>,call: GNCallback<JSONObject>){
        Log.d(TAG,"setProperties(iotId: String, items: HashMap<String, Any)")

        // The items map is handed over as the same reference, so changing it after the call may
        // affect what the api sends.
        api.setProperties(iotId, items, call)
    }

    /**
     * 获取设备属性
     * [iotId] 设备唯一ID|IotID
     */
    fun getProperties(iotId: String,call: GNCallback<JSONObject>){
        Log.d(TAG,"getProperties(iotId: String)")

        api.getProperties(iotId, call)
    }

    /**
     * 远程服务调用
     * [iotId]             设备唯一ID|IotId
     * [serviceIdentifier] 服务事件|ServiceIdentifier
     * [items]             调用服务提交的参数|HashMap<String, Any> Parameter submitted by calling service
     */
    fun invokeService(iotId: String, serviceIdentifier: String, items: HashMap<String, Any>,call: GNCallback<JSONObject>){
        Log.d(TAG,"invokeService(iotId: String, serviceIdentifier: String, items: HashMap<String, Any)")

        api.invokeService(iotId, serviceIdentifier, items, call)
    }

    /**
     * 批量分享设备接入
     * [iots] 设备iot
     * [targetIdentityId] 被授权用户的用户唯一标识
     */
    fun shareDevices( iots:ArrayList<Any>, targetIdentityId: String, call: GNCallback<JSONObject>){
        Log.d(TAG,"shareDevices(iots: ArrayList<Any>, targetIdentityId: String)")

        // iots is an untyped list, so element types are not checked here; the api decides what it
        // accepts.
        api.shareDevices(iots, targetIdentityId, call)
    }

    /**
     * 查询用户信息
     * [opType] 查询类型
     * [phone] 手机号查询
     */
    fun queryIdentity(opType:Int, phone:String, callRn: GNCallback<JSONObject>){
        Log.d(TAG,"queryIdentity(opType: Int, phone: String)")

        api.queryIdentity(opType, phone, callRn)
    }

    /**
     * 设备的分享列表
     * [iotId] 物联网平台分配的设备ID
     * [pageNo] 页码
     * [pageSize] 每页size
     * [owned] 是否查询自己的分享列表
     */
    fun getBindListByDev(iotId:String, pageNo:Int, pageSize:Int, owned:Int, callRn: GNCallback<JSONObject>){
        Log.d(TAG,"getBindListByDev(iotId: String, pageNo: Int, pageSize: Int, owned: Int)")

        // Paging values pass through without validation; zero or negative pageNo and pageSize
        // reach the api as given.
        api.getBindListByDev(iotId, pageNo, pageSize, owned, callRn)
    }

    /**
     * 主动解绑账号设备关系
     * [targetIdentityId] 被解绑用户Id
     * [iotIdList] 被解绑设备Iot列表
     */
    fun unbindByManager(targetIdentityId:String, iotIdList: ArrayList<Any>, callRn: GNCallback<JSONObject>){
        Log.d(TAG,"unbindByManager(targetIdentityId: String, iotIdList: ArrayList<Any)")

        api.unbindByManager(targetIdentityId, iotIdList, callRn)
    }

    /**
     * 取消分享关系
     * [recordList] 分享记录列表
     */
    fun cancelShare(recordList: ArrayList<Any>, callRn: GNCallback<JSONObject>){
        Log.d(TAG,"cancelShare(recordList: ArrayList<Any)")

        api.cancelShare(recordList, callRn)
    }

    /**
     * 待用户确认的消息
     * [recordIdList] 通过分享设备获取到的列表
     * [agree] 是否同意
     */
    fun confirmShare(recordIdList: ArrayList<Any>, agree:Int, callRn: GNCallback<JSONObject>){
        Log.d(TAG,"confirmShare(recordIdList: ArrayList<Any>, agree: Int)")

        api.confirmShare(recordIdList, agree, callRn)
    }

    /**
     * 用户被分享设备列表
     * [pageNo]
     * [pageSize]
     */
    fun querySharedDevice(pageNo:Int, pageSize:Int, callRn: GNCallback<JSONObject>){
        Log.d(TAG,"querySharedDevice(pageNo: Int, pageSize: Int)")

        api.querySharedDevice(pageNo, pageSize, callRn)
    }

    /**
     * 聚合分享消息列表
     * [pageNo]
     * [pageSize]
     */
    fun getShareNoticeList(pageNo:Int, pageSize:Int, callRn: GNCallback<JSONObject>){
        Log.d(TAG,"getShareNoticeList(pageNo: Int, pageSize: Int)")

        api.getShareNoticeList(pageNo, pageSize, callRn)
    }

    /**
     * 获取设备升级固件版本状态
     * [iotId] 设备唯一ID|IotId
     */
    fun getOTAFirmware(iotId:String, callRn: GNCallback<JSONObject>){
        Log.d(TAG,"getOTAFirmware(iotId: String)")

        api.getOTAFirmware(iotId, callRn)
    }

    /**
     * 批量设备升级固件
     * [devices] 批量IotId列表
     */
    fun startOTA(devices:ArrayList<Any>, callRn: GNCallback<JSONObject>){
        Log.d(TAG,"startOTA(devices: ArrayList<Any)")

        api.startOTA(devices, callRn)
    }

    /**
     * 设备升级进度
     * [iotId] 设备唯一ID|IotId
     */
    fun getOTAProgress(iotId:String, callRn: GNCallback<JSONObject>){
        Log.d(TAG,"getOTAProgress(iotId: String)")

        api.getOTAProgress(iotId, callRn)
    }

    /**
     * 取消设备升级固件
     * [iotId] 设备唯一ID|IotId
     */
    fun cancelOTA(iotId:String, callRn: GNCallback<JSONObject>){
        Log.d(TAG,"cancelOTA(iotId: String)")

        api.cancelOTA(iotId, callRn)
    }
    /**
     * 校验设备激活是否成功
     * [token]       app的accessToken
     * [deviceName]  设备名称
     * [productKey]  产品key
     */
    fun checkToken(token:String,deviceName:String,productKey:String, callRn: GNCallback<JSONObject>){
        Log.d(TAG,"checkToken(token: String, deviceName: String, productKey: String)")

        api.checkToken(token, deviceName, productKey, callRn)
    }

    /**
     * 通用的调用API接口,如果需要自定义接口则使用该方法，需要传进去APIPath和ApiVersion
     * [path]        api接口路径
     * [version]     api版本
     * [param]       参数
     * [call]        回调结果
     */
    fun request(path:String, version:String,param: HashMap<String, Any>,call: GNCallback<JSONObject>){
        Log.d(TAG,"request(path: String, version: String, param: HashMap<String, Any)")

        // Generic path for endpoints with no dedicated wrapper: the caller supplies the API path,
        // version and parameters, and the raw JSONObject result comes back through call.
        api.request(path, version, param, call)
    }

    /**
     * Wraps an add-device notification in an envelope and posts it on the process-wide bus, so any
     * component observing that key receives it.
     */
    private fun sendEvent(event:String,data: JSONObject) {
        val obj = JSONObject()
        // The notification name from the api goes under "type", and the payload is nested
        // unchanged under "message".
        obj.put("type", event)
        // Constant marker that lets observers on the shared key tell this SDK's posts apart from
        // other publishers on the same key.
        obj.put("event", "gn_feiyan_event")
        obj.put("message", data)

        // Posted on the shared default event key
        val observable: Observable<JSONObject> = LiveEventBus.get("DEFAULT_EVENT_KEY", JSONObject::class.java)
        observable.post(obj)
    }
}
