/*
 * Bridges a React Native module to the shared BLE LAN client. Calls from JS scan, connect,
 * disconnect and send through the client, and everything the client reports comes back through one
 * listener registered in the constructor, which emits it to JS as device events. Connecting first
 * needs a device secret, looked up by model id in an in-memory cache or fetched from the cloud.
 * Property writes are encoded into PDU hex strings from a public model table, falling back to a
 * per-mac table built from a downloaded product TSL file. Incoming notify frames are decoded the
 * other way into JSON, and sendMessage keeps a Promise that the next reply frame starting with
 * 0x36 resolves.
 */
package cn.com.dravavia.gnblelib.modules.BleClient;

import android.text.TextUtils;

import cn.com.dravavia.ble.http.BleHttpHelper;
import cn.com.dravavia.ble.ota.http.DownloadManager;
import cn.com.dravavia.ble.ota.listener.NetCallBack;
import cn.com.dravavia.gnblelib.basic.BasicBle;
import cn.com.dravavia.gnblelib.basic.blelan.BleLanClient;
import cn.com.dravavia.gnblelib.basic.blelan.PublicModelCache;
import cn.com.dravavia.gnblelib.basic.blelan.model.ModelTable;
import cn.com.dravavia.gnblelib.basic.blelan.model.PDUModel;
import cn.com.dravavia.gnblelib.basic.blelan.model.TslCache;
import cn.com.dravavia.gnblelib.http.ICallBack;
import cn.com.dravavia.gnblelib.listener.ReslutCallback;
import cn.com.dravavia.gnblelib.listener.ScanListener;
import cn.com.dravavia.gnblelib.utils.CRC16;
import cn.com.dravavia.gnblelib.utils.DataUtils;
import cn.com.dravavia.utils.FileHelper;
import cn.com.dravavia.utils.HexUtil;
import cn.com.dravavia.utils.log.GNSmartLog;

import com.alibaba.fastjson.JSON;
import com.blankj.utilcode.util.FileIOUtils;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds per-session state (pending promise, last target mac, display name) that both the methods
 * called from JS and the client listener callbacks read and write.
 */
public class BleCImpl implements BleCInterface {
    private ReactApplicationContext mContext;
    private PublicModelCache mPublicModelTable; //公共模型表
    /**
     * Shared instance from BleLanClient.getInstance; all scanning, connecting and sending goes
     * through it, and the listener registered in setSDKListener receives all of its status and
     * data events.
     */
    private BasicBle mBleClient;
    /**
     * Pending reply for the latest sendMessage call. A second call before a reply arrives replaces
     * it, so only the newest promise is resolved, and the field is set back to null once resolved.
     */
    private Promise mPromise;

    private Map<String,ModelTable> mCacheTable; // mac-模型表对应表
    private Map<String,String> deviceNameDsMap;//设备模型id-ds对应关系
    private String bleLightMac; //发送指令的蓝牙灯设备的mac
    private String deviceName; //添加子设备显示用名称

    /**
     * The listener is registered here, so status and notify events the client emits after
     * construction reach JS without any other setup call.
     */
    public BleCImpl(ReactApplicationContext context){
        this.mContext = context;
        mPublicModelTable = new PublicModelCache();
        mBleClient = BleLanClient.getInstance(context);
        setSDKListener();
        mCacheTable = Collections.synchronizedMap(new HashMap<>());
        deviceNameDsMap = new HashMap<>();
    }

    @Override
    public void connectDevice(final String mac, final int pid, final String deviceName) {
        // Cleared so later connection-status events do not carry a name left over from an
        // addBTDevice scan.
        this.deviceName = "";
        if(mac==null || mac.length()==0){
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("mac",mac);
            jsonObject.put("productId",pid);
            jsonObject.put("connectStatus","disconnected");
            jsonObject.put("key","LANBT_STATE_MESSAGE");
            WritableMap valueMap = new WritableNativeMap();
            valueMap.putString("data",jsonObject.toJSONString());
            GNSmartLog.d("connectDevice--> mac有问题="+valueMap.toString());
            sendTransMisson(valueMap);
            return;
        }

        // The already-connected check uses the upper-cased mac, while the events and the later
        // connect use the mac as passed in.
        final String macNo = mac.toUpperCase();
        if (mBleClient.isBleDevConnected(macNo)){
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("mac",mac);
            jsonObject.put("productId",pid);
            jsonObject.put("connectStatus","connected");
            jsonObject.put("key","LANBT_STATE_MESSAGE");
            WritableMap valueMap = new WritableNativeMap();
            valueMap.putString("data",jsonObject.toJSONString());
            GNSmartLog.d("connectDevice--> 已连接成功="+jsonObject.toJSONString());
            sendTransMisson(valueMap);
            return;
        }
        getDeviceSecret(deviceName,pid, new ReslutCallback() {
            @Override
            public void onError(String code, String msg) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("mac",mac);
                jsonObject.put("productId",pid);
                jsonObject.put("connectStatus","disconnected");
                jsonObject.put("key","LANBT_STATE_MESSAGE");
                WritableMap valueMap = new WritableNativeMap();
                valueMap.putString("data",jsonObject.toJSONString());
                sendTransMisson(valueMap);
            }

            @Override
            public void onAction(String data) {
                // The secret is given to the client before connect is called. Connection is
                // checked again because the cloud lookup can finish well after the first check.
                mBleClient.setDeviceSecret(data);
                if(!mBleClient.isBleDevConnected(mac)){
                    mBleClient.connect(mac,pid,"lan_connect_opt");
                } else {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("mac",mac);
                    jsonObject.put("productId",pid);
                    jsonObject.put("connectStatus","connected");
                    jsonObject.put("key","LANBT_STATE_MESSAGE");
                    WritableMap valueMap = new WritableNativeMap();
                    valueMap.putString("data",jsonObject.toJSONString());
                    sendTransMisson(valueMap);
                }
            }
        });
    }

    @Override
    public void stopScan() {
        mBleClient.stopScan();
    }



    @Override
    public void disconnected(String mac) {
        // A null or empty mac is ignored; otherwise the display name is cleared before the client
        // disconnects.
        if(mac==null || mac.length()==0){
            return;
        }
        deviceName = "";
        GNSmartLog.e("disconnected");
        mBleClient.disconnected(mac);
    }

    /**
     * 获取模型id和ds
     * @param deviceName 模型id
     * @param pid 产品id
     * @param reslutCallback 获取ds的回调
     */
    @Override
    public void getDeviceSecret(final String deviceName, int pid, final ReslutCallback reslutCallback) {
        //先查缓存，缓存取不到从云端去取
        for (Map.Entry<String,String> entry : deviceNameDsMap.entrySet()){
            // Linear scan of the cache by model id. A hit calls onAction synchronously on the
            // caller's thread, so the callback runs before this method returns.
            if (entry.getKey().equals(deviceName)){
                reslutCallback.onAction(entry.getValue());
                GNSmartLog.d("getDeviceSecret==","取出缓存中的DS");
                return;
            }
        }
        GNSmartLog.d("getDeviceSecret==","缓存中没有对应的DS，去云端获取");
        // 获取该设备ds
        BleClientAgent.getAgent().getDeviceSecret(deviceName, pid, new ICallBack() {
            @Override
            public void onSuccess(String result) {
                try {
                    // The cloud reply is JSON with an integer code and the secret under result.
                    // Only code 200 is accepted and cached, so a failed lookup is tried against
                    // the cloud again next time.
                    JSONObject jsonObject = JSONObject.parseObject(result);
                    int resultCode = jsonObject.getInteger("code");
                    if (resultCode == 200) {
                        reslutCallback.onAction(jsonObject.getString("result"));
                        // Stored after the callback and keyed by model id, so later connects or
                        // scan hits for the same model skip the network.
                        deviceNameDsMap.put(deviceName,jsonObject.getString("result"));
                        GNSmartLog.d("getDeviceSecret==","取出云端获取的DS");
                    } else {
                        // A non-200 code, an unparsable reply, or a missing code field (getInteger
                        // gives null and unboxing it throws into the catch) all end as onError
                        // with code 100.
                        reslutCallback.onError("100", "");
                    }
                } catch (Exception e) {
                    reslutCallback.onError("100", "");
                }
            }

            @Override
            public void onFailure(String code) {
                // A transport failure passes the agent's failure code as the message, still under
                // code 100.
                reslutCallback.onError("100", code);
            }
        });
    }

    /**
     * 初始化productKey对应的缓存
     * @param pKey 包含mac和productKey的json
     */
    @Override
    public void initTslCache(String pKey) {
        // Expects a JSON object with mac and productKey. The per-mac model table is filled later
        // by a background download, so setProperties can only fall back to it after that
        // completes.
        JSONObject jsonObject = JSON.parseObject(pKey);
        String mac = jsonObject.getString("mac");
        String productKey = jsonObject.getString("productKey");
        getTslByPkey(mac,productKey);

    }

    @Override
    public void addGateway(List<Integer> pidList,final ReslutCallback callback) {
        GNSmartLog.e("addGW");
        // Filtering is forced on. Each scan hit is connected at once with type lan_connect_add,
        // without any device secret, and then reported, so the callback can fire once per
        // discovered gateway.
        mBleClient.startScan(pidList, true, new ScanListener() {
            @Override
            public void onLeScan(String scanResult) {
                // 扫描结果，并主动连接
                try {
                    JSONObject jsonObject = JSONObject.parseObject(scanResult);
                    String mac = jsonObject.getString("mac");
                    int pid = jsonObject.getInteger("productId");
                    // 连接网关
                    mBleClient.connect(mac,pid,"lan_connect_add");
                    callback.onAction(scanResult);
                } catch (Exception e) {
                    // A scan result that cannot be parsed is only logged; the caller is not told.
                    GNSmartLog.e("addGateway-->startScan Exception");
                }
            }
            @Override
            public void onScanFailed(int errorCode) {
                // Scan failure codes are passed as strings with an empty message.
                callback.onError(String.valueOf(errorCode), "");
            }
        });
    }

    @Override
    public void addBTDevice(List<Integer> pidList,boolean isFilter, final ReslutCallback callback) {
        GNSmartLog.e("addBTDevice");
        // Unlike addGateway, each hit first needs its device secret, looked up by the advertised
        // deviceName (the model id), before the connect is issued.
        mBleClient.startScan(pidList, isFilter, new ScanListener() {
            @Override
            public void onLeScan(String scanResult) {
                // 扫描结果，并主动连接
                try {
                    JSONObject jsonObject = JSONObject.parseObject(scanResult);
                    // This field is overwritten by every hit, so when several devices are found,
                    // later status events carry the name of the latest hit.
                    deviceName = jsonObject.getString("deviceName");
                    final int pid = jsonObject.getInteger("productId");
                    final String mac = jsonObject.getString("mac");
                    getDeviceSecret(deviceName, pid, new ReslutCallback() {
                        @Override
                        public void onError(String code, String msg) {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("mac",mac);
                            jsonObject.put("productId",pid);
                            jsonObject.put("connectStatus","disconnected");
                            jsonObject.put("key","LANBT_STATE_MESSAGE");
                            WritableMap valueMap = new WritableNativeMap();
                            valueMap.putString("data",jsonObject.toJSONString());
                            sendTransMisson(valueMap);
                        }

                        @Override
                        public void onAction(String data) {
                            mBleClient.setDeviceSecret(data);
                            mBleClient.connect(mac,pid,"lan_connect_add");
                        }
                    });
                    // The caller hears about the hit as soon as the secret lookup starts, before
                    // the secret or the connection result is known.
                    callback.onAction(scanResult);

                } catch (Exception e) {
                    GNSmartLog.e("addBTDevice onLeScan","parseObject Exception");
                    // A malformed scan result reaches JS as a disconnected status with empty mac
                    // and productId.
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("mac","");
                    jsonObject.put("productId","");
                    jsonObject.put("connectStatus","disconnected");
                    jsonObject.put("key","LANBT_STATE_MESSAGE");
                    WritableMap valueMap = new WritableNativeMap();
                    valueMap.putString("data",jsonObject.toJSONString());
                    sendTransMisson(valueMap);
                }
            }
            @Override
            public void onScanFailed(int errorCode) {
                callback.onError(String.valueOf(errorCode), "");
            }
        });
    }


    /**
     * 发送消息
     *
     * @param value
     */
    @Override
    public void sendMessage(String value, String mac, Promise promise) {
        // Only value goes to the client; mac is not sent but kept so the reply event can be
        // labelled with it.
        mPromise = promise;
        bleLightMac = mac;//记录发送指令的灯mac
        mBleClient.send(value);
    }

    /**
     * 设置sdk状态回调
     */
    private void setSDKListener() {
        // One listener handles both event kinds, connection status objects and raw notify byte
        // arrays; other service types fall through the switch and are ignored.
        mBleClient.registListener(new BasicBle.LanCallBackListener() {
            @Override
            public <T> void onLanCallback(int flagServiceType, String connectType, T flagData) {

                switch (flagServiceType) {
                    case 257: // 连接状态
                        // The status object from the client is extended in place with key and,
                        // when set, the display name from addBTDevice.
                        JSONObject jsonObject = (JSONObject) flagData;
                        if(deviceName!=null && deviceName.length()>0){
                            jsonObject.put("deviceName",deviceName);
                        }
                        jsonObject.put("key","LANBT_STATE_MESSAGE");
                        WritableMap valueMap = new WritableNativeMap();
                        valueMap.putString("data",jsonObject.toJSONString());
                        sendTransMisson(valueMap);
                        GNSmartLog.d("LAN_DATA_STATUS_TYPE:" + jsonObject.toJSONString());
                        break;
                    case 258: // 设备数据通知
                        byte[] bytes = (byte[]) flagData;
                        if (bytes == null || bytes.length == 0) {
                            break;
                        }
                        GNSmartLog.e("LAN_DATA_NOTIFY_TYPE:" + DataUtils.byteArray2HexString(bytes));
                        // Frames starting with 0x36 are replies to sendMessage. The rest of the
                        // frame is forwarded as hex under RECEIVER_BT_MESSAGE, tagged with the mac
                        // from the last sendMessage, and also resolves the pending promise.
                        if(bytes[0]==(byte)0x36){
                            // Takes bytes.length-1 bytes from offset 1, which is everything after
                            // the leading byte; a one-byte frame asks for zero bytes.
                            byte[] infoData = DataUtils.subByte(bytes,1,bytes.length-1);
                            WritableMap map = new WritableNativeMap();
                            map.putString("data",DataUtils.byteArray2HexString(infoData));
                            map.putString("mac",bleLightMac);
                            GNSmartLog.e("RECEIVER_BT_MESSAGE:"+map.toString());
                            sendTransMissonByMsg("RECEIVER_BT_MESSAGE",map);
                            JSONObject result = new JSONObject();
                            try {
                                // A null result from subByte reaches the promise as code -1
                                // instead of data.
                                if (infoData == null) {
                                    result.put("code", -1);
                                    result.put("message", "发送超时");
                                    GNSmartLog.e("registListener", "sendMessage接收超时");
                                } else {
                                    //成功
                                    result.put("code", 0);
                                    result.put("message", "发送成功");
                                    result.put("data", DataUtils.byteArray2HexString(infoData));
                                    GNSmartLog.e("registListener", "sendMessage接收到响应指令");
                                }
                                // mPromise is cleared once resolved, so later 0x36 frames do not
                                // resolve it again. The resolved value is the JSON
                                // text, not a map.
                                if (mPromise != null) {
                                    mPromise.resolve(result.toString());
                                    mPromise = null;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                GNSmartLog.e("registListener", "sendMessage 接收数据异常");
                            }

                        } else {
                            // Any other frame is decoded as a PDU. The mac decoded from the frame
                            // ends up under deviceName, while mac is set to the client's currently
                            // connected mac.
                            JSONObject jsonBody = getPduDecode(bytes);
                            if (jsonBody == null) {
                                GNSmartLog.e("LANBT_NOTIFY_MESSAGE: invalid data");
                                break;
                            }
                            jsonBody.put("key","LANBT_NOTIFY_MESSAGE");
                            jsonBody.put("mac",getConnectedMac());
                            WritableMap mapNotify = new WritableNativeMap();
                            mapNotify.putString("data",jsonBody.toJSONString());
                            sendTransMisson(mapNotify);
                            GNSmartLog.e("LANBT_NOTIFY_MESSAGE:"+jsonBody.toJSONString());
                        }
                        break;
                }
            }
        });
    }

    /**
     * 获取已连接的设备mac
     *
     * @return
     */
    @Override
    public String getConnectedMac() {
        return mBleClient.getConnectedMac();
    }

    /**
     * 设置属性
     *
     * @param json
     * @param rwType
     */
    @Override
    public void setProperties(int contro, String mac, String json, String rwType, boolean reportDefault) {
        // Each top-level key of json becomes its own PDU and its own send; an empty object sends
        // nothing.
        JSONObject tslJson = JSON.parseObject(json);
        if (tslJson.isEmpty()) {
            return;
        }
        for (String typeKey : tslJson.keySet() ){
            PDUModel pduModel = new PDUModel();
            // The public encode table is tried first with the key itself. Only keys it lacks fall
            // back to the per-mac table, indexed by the CRC16 of the key's bytes as model id.
            TslCache temCache = mPublicModelTable.getmEcodeModelTable().getTslCache(typeKey);
            String modleId;
            if (temCache == null) {
                GNSmartLog.e("未能找到modelCache key为" + typeKey);
                modleId = CRC16.getCalcCrc(typeKey.getBytes());
                // A key in neither table (or no table for this mac) is skipped.
                temCache = mCacheTable.get(mac) == null ? null : mCacheTable.get(mac).getTslCache(modleId);
                if (temCache == null) {
                    continue;
                }
            } else {
                // rwType is applied only to entries from the public table; per-mac entries are
                // sent with whatever access mode they already carry.
                temCache.setAccessMode(rwType);
                modleId = temCache.getModelCode();

            }

            // Colons are stripped only for the PDU; the unstripped mac is what indexes
            // mCacheTable.
            String realMac = mac.replace(":", "");
            pduModel.setmSdkType(contro);
            pduModel.setmModel(modleId);
            pduModel.setmCDM(temCache.getCmd());
            pduModel.setmDataTYpe(TslCache.getEType(temCache.getDataType()));
            pduModel.setmMac(realMac);

            String valueType = temCache.getDataType();

            // 写操作，赋值；读操作，传empty
            if (!reportDefault && !TextUtils.isEmpty(tslJson.getString(typeKey))) {
                pduModel.setmValue(optEcode(typeKey, valueType, temCache.getmEChildType(), tslJson));
            }
            GNSmartLog.d("setProperties: " + JSON.parseObject(json));
            GNSmartLog.e("sendValue-->"+ pduModel.getPduEcode());
            // Sent one key at a time in key-set order. Nothing waits for a reply here; answers
            // come back as notify frames through the listener.
            mBleClient.send(pduModel.getPduEcode());
        }
    }


    /**
     * 处理码
     *
     * @param key
     * @param dataTypeStr String array struct
     */
    private String optEcode(String key, String dataTypeStr, String arrayDataTypeStr, JSONObject jsonObject) {
        // Builds the hex payload for one value by its TSL data type. text becomes the hex of its
        // platform-default-charset bytes, byte and hex are copied as given, and int goes through
        // big-endian bytes. bool becomes two upper-case hex digits, so 1 gives 01. An unknown type
        // gives an empty string.
        StringBuffer stringBuffer = new StringBuffer();
        switch (dataTypeStr) {
            // 时间采用十进制时间时需要增加struct解析方法
            case "text":
                String text = jsonObject.getString(key);
                byte[] textBytes = text.getBytes();
                stringBuffer.append(HexUtil.bytes2HexStr(textBytes));
                break;
            case "byte":
                stringBuffer.append(jsonObject.getString(key));
                break;
            case "int":
                int value = jsonObject.getIntValue(key);
                byte[] intBytes = DataUtils.intToBytesBig(value);
                String hexInt = HexUtil.bytes2HexStr(intBytes);
                stringBuffer.append(hexInt);
                break;
            case "bool":
                int boolInt = jsonObject.getIntValue(key);
                String boolStr = String.format("%02X", boolInt);
                stringBuffer.append(boolStr);
                break;
            case "hex":
                stringBuffer.append(jsonObject.getString(key));
                break;
            case "struct":
                // key is null when called for an array element; jsonObject is then already the
                // element object.
                if (key != null) {
                    jsonObject = jsonObject.getJSONObject(key); // set时去除了参数这一层
                }
                // Each member becomes a nested PDU looked up in the public encode table only; one
                // unknown member discards the whole struct and returns an empty string.
                for (String subKey : jsonObject.keySet()) {
                    PDUModel pduModel = new PDUModel();
                    TslCache tc = mPublicModelTable.getmEcodeModelTable().getTslCache(subKey);
                    if (tc == null) {
                        GNSmartLog.e("未能找到modelCache key为" + subKey);
                        return "";
                    }

                    pduModel.setmModel(tc.getModelCode());
                    pduModel.setmCDM(tc.getCmd());
                    pduModel.setmDataTYpe(TslCache.getEType(tc.getDataType()));
                    String subValue = optEcode(subKey, tc.getDataType(), arrayDataTypeStr, jsonObject);
                    GNSmartLog.e("subValue -- >" + subValue);
                    // A member with an empty value is still appended, but its PDU carries no
                    // value.
                    if (jsonObject.getString(subKey).length() != 0) {
                        pduModel.setmValue(subValue);
                    }
                    stringBuffer.append(pduModel.getPduEcode());
                }
                break;

            // 解析子项时，json对象传入子项jsonObject，调用自身，使用key=null进行处理
            case "array":
                // Every array item uses the ArrayItem model. The element type comes from the TSL
                // entry's child type and defaults to struct when none is given.
                JSONArray jsonArray = jsonObject.getJSONArray(key);
                TslCache temTslItem = mPublicModelTable.getmEcodeModelTable().getTslCache("ArrayItem");
                arrayDataTypeStr = arrayDataTypeStr == null ? "struct" : arrayDataTypeStr;

                for (int i = 0; i < jsonArray.size(); i++) {
                    PDUModel pduModel = new PDUModel();
                    pduModel.setmCDM(temTslItem.getCmd());
                    pduModel.setmModel(temTslItem.getModelCode());
                    pduModel.setmDataTYpe(TslCache.getEType(arrayDataTypeStr));
                    GNSmartLog.e("setmDataTYpe -- >" + arrayDataTypeStr);

                    if (arrayDataTypeStr.equals("struct")) {
                        JSONObject subJsonItem = jsonArray.getJSONObject(i);
                        GNSmartLog.e("jsonObject--array->" + subJsonItem.toJSONString());
                        pduModel.setmValue(optEcode(null, arrayDataTypeStr, null, subJsonItem));
                    } else {
                        // A scalar element is wrapped as an object with key value, so the same
                        // key-based encoding above can be reused for it.
                        JSONObject subJsonItem2 = new JSONObject();
                        subJsonItem2.put("value", jsonArray.getString(i));
                        pduModel.setmValue(optEcode("value", arrayDataTypeStr, null, subJsonItem2));
                    }
                    stringBuffer.append(pduModel.getPduEcode());
                }
                break;
        }
        return stringBuffer.toString();
    }

    /**
     * 设备返回数据的解码
     *
     * @param bytes
     * @return
     */
    private JSONObject getPduDecode(byte[] bytes) {
        // Frame layout read here: byte 0 is the header length n, bytes 1..n hold the mac, then the
        // body, whose byte 0 is the value length L followed by L bytes starting with a type byte.
        // For example, 6, six mac bytes, 5, type, two model bytes and one value byte gives n=6 and
        // bodyLength=13-6-1=6, so L=5 fits.
        if (bytes == null || bytes.length < 1) {
            return null;
        }

        int lanLength = bytes[0] & 0xff;
        if (lanLength > bytes.length - 1) {
            return null;
        }
        byte[] lanHaerByte = new byte[lanLength];
        System.arraycopy(bytes, 1, lanHaerByte, 0, lanLength);

        String mac = DataUtils.getMacString(lanHaerByte);

        int bodyLength = bytes.length - lanLength - 1;
        // A body needs at least its length byte and its type byte.
        if (bodyLength < 2) {
            return null;
        }
        byte[] bodyByte = new byte[bodyLength];
        System.arraycopy(bytes, lanLength + 1, bodyByte, 0, bodyLength);

        int valueLength = bodyByte[0] & 0xff;
        if (valueLength > bodyLength - 1) {
            return null;
        }
        int valueType = bodyByte[1] & 0xff;
        // The type byte is padded to eight binary digits and the top two bits are dropped, so 0x45
        // (01000101) gives the six-digit string 000101 that optPduData maps to a type name.
        String stringValueType = String.format("%8s", Integer.toBinaryString(valueType)).replace(' ', '0');
        String dataTypeStr = stringValueType.substring(2);

        byte[] valueByte = new byte[valueLength];
        // The copy starts at body offset 1, so valueByte keeps the type byte at index 0, matching
        // optPduData's layout of type, two model bytes, then value.
        System.arraycopy(bodyByte, 1, valueByte, 0, valueLength);

        String pduData = optPduData(dataTypeStr, valueByte);
        if (pduData.length() == 0) {
            return null;
        }
        JSONObject resultJson = JSON.parseObject(pduData);
        // dType only steers decoding and is removed; the mac string is returned under deviceName.
        if (resultJson.containsKey("dType")) {
            resultJson.remove("dType");
        }
        resultJson.put("deviceName",mac);
        GNSmartLog.d("---getPduDecode-->" + resultJson.toJSONString());
        return resultJson;
    }

    /**
     * 数据解析
     *
     * @param dateTypeStr
     * @param valueData
     */
    private String optPduData(String dateTypeStr, byte[] valueData) {
        // Decodes one value: byte 0 is the type, bytes 1-2 are the model id looked up in the
        // public decode table, and bytes from 3 hold the value. The result is a JSON string with
        // type (the identifier), dType and value. It is empty when the data is shorter than three
        // bytes, the model is unknown or the type has no name.
        GNSmartLog.d("dataType-->" + dateTypeStr + "---pudData-->" + HexUtil.bytes2HexStr(valueData));
        String eType = TslCache.getDType(dateTypeStr); //数据类型
        GNSmartLog.d("dType --->" + eType);

        if (valueData == null || valueData.length < 3) {
            return "";
        }

        byte[] modelByte = new byte[2];
        System.arraycopy(valueData, 1, modelByte, 0, 2);
        String pModelId = HexUtil.bytes2HexStr(modelByte);

        GNSmartLog.d("pModelId-->" + pModelId);

        TslCache temTslCache = mPublicModelTable.getmDcodeModelTable().getTslCache(pModelId);
        if (temTslCache == null || eType == null) {
            return "";
        }
        JSONObject resultJson = new JSONObject();
        resultJson.put("type", temTslCache.getIdentifier());
        resultJson.put("dType", eType);

        switch (eType) {
            case "byte":
            case "text":
                // byte and text values come back as a hex string; zero value bytes give an empty
                // string value.
                int valueLength = valueData.length - 3;
                //添加返回空结果处理
                if (valueLength == 0 ){
                    resultJson.put("value","");
                }else {

                    byte[] testByte = new byte[valueLength];

                    System.arraycopy(valueData, 3, testByte, 0, valueLength);
                    String byteStr = HexUtil.bytes2HexStr(testByte);
                    resultJson.put("value", byteStr);
                }
                GNSmartLog.d("byte-->" + resultJson.toJSONString());

                break;
            case "hex":
                // hex values get no value field, only type and dType.
                break;
            case "int":
                int intLength = valueData.length - 3;
                byte[] testByte = new byte[intLength];
                System.arraycopy(valueData, 3, testByte, 0, intLength);
                GNSmartLog.e("int decode-->"+HexUtil.bytes2HexStr(testByte));
                byte[] testByteInt = new byte[2];
                System.arraycopy(valueData, 1, testByteInt, 0, 2);

                // Every byte after the three header bytes is converted by byte2Bint.
                resultJson.put("value", DataUtils.byte2Bint(testByte));
                GNSmartLog.d( GNSmartLog.d(HexUtil.bytes2HexStr(testByte)) + "--int-->" + resultJson.toJSONString());
                break;
            case "bool":
                int boolLength = valueData.length - 3;
                if (boolLength == 0) {
                    resultJson.put("value", "");
                    break;
                }
                byte[] boolByte = new byte[boolLength];
                System.arraycopy(valueData, 3, boolByte, 0, boolLength);
                // The bool bytes are read as one hex number, so 01 gives 1.
                resultJson.put("value", Integer.parseInt(HexUtil.bytes2HexStr(boolByte), 16));
                GNSmartLog.d( GNSmartLog.d(HexUtil.bytes2HexStr(boolByte)) + "---bool->" + resultJson.toJSONString());
                break;
            case "struct":

                JSONObject structJson = new JSONObject();
                int structValueLength = valueData.length - 3;

                // Members follow the three header bytes, each as a length byte L then L bytes in
                // this method's own layout, decoded recursively and stored by identifier. With 8
                // bytes left and L=4, the member is the next 4 bytes and 3 remain. Fewer than two
                // bytes left, or a length running past the end, stops the loop, and members that
                // decode to nothing are skipped.
                int indexTemp = 3; // 去掉前3位
                while (structValueLength > 0) {
                    if (structValueLength < 2) {
                        break;
                    }
                    byte[] temValue = new byte[structValueLength];
                    System.arraycopy(valueData, indexTemp, temValue, 0, structValueLength);
                    // 子项长度(包含数据类型和数据长度)
                    int subValueLength = temValue[0] & 0xff;
                    if (subValueLength > structValueLength - 1) {
                        break;
                    }
                    int subValueType = temValue[1] & 0xff;

                    String subStringValueType = String.format("%8s", Integer.toBinaryString(subValueType)).replace(' ', '0');
                    String subStringDataType = subStringValueType.substring(2);
                    byte[] subValueData = new byte[subValueLength];
                    System.arraycopy(temValue, 1, subValueData, 0, subValueLength);

                    structValueLength = structValueLength - subValueLength - 1;
                    indexTemp = indexTemp + subValueLength + 1;

                    String dataResult = optPduData(subStringDataType, subValueData);
                    if (dataResult.length() > 0) {
                        JSONObject temJson = JSON.parseObject(dataResult);
                        structJson.put(temJson.getString("type"), temJson.get("value"));
                    }

                }
                resultJson.put("value", structJson);
                GNSmartLog.d("struct->" + resultJson.toJSONString());
                break;
            case "array":

                JSONArray arrayJson = new JSONArray();
                int arrayLength = valueData.length - 3;
                int indexArrayTemp = 3;
                // Array members use the same length-prefixed walk as struct members above.
                while (arrayLength > 0) {
                    if (arrayLength < 2) {
                        break;
                    }
                    byte[] temArrayValue = new byte[arrayLength];
                    System.arraycopy(valueData, indexArrayTemp, temArrayValue, 0, arrayLength);

                    int subArrayValueLength = temArrayValue[0] & 0xff;
                    if (subArrayValueLength > arrayLength - 1) {
                        break;
                    }
                    int subArrayValueType = temArrayValue[1] & 0xff;

                    String subStringArrayValueType = String.format("%8s", Integer.toBinaryString(subArrayValueType)).replace(' ', '0');
                    String subStringArrayDataType = subStringArrayValueType.substring(2);
                    byte[] subArrayValueData = new byte[subArrayValueLength];
                    System.arraycopy(temArrayValue, 1, subArrayValueData, 0, subArrayValueLength);

                    arrayLength = arrayLength - subArrayValueLength - 1;
                    indexArrayTemp = indexArrayTemp + subArrayValueLength + 1;

                    String dataArrayResult = optPduData(subStringArrayDataType, subArrayValueData);

                    if (dataArrayResult.length() > 0) {
                        JSONObject temJson = JSON.parseObject(dataArrayResult);
                        // A struct member is added as an object and any other member as its value
                        // string; members that decode to nothing are skipped.
                        if (temJson.getString("dType").equals("struct")) {
                            arrayJson.add(temJson.getJSONObject("value"));
                        } else {
                            arrayJson.add(temJson.getString("value"));
                        }
                    }
                }
                resultJson.put("value", arrayJson);
                GNSmartLog.d("struct->" + resultJson.toJSONString());
                break;

        }

        return resultJson.toJSONString();
    }

    /**
     * 发射设备状态
     *
     * @param params
     */
    private void sendTransMisson(WritableMap params) {
        // Every state and notify event goes out as LANBT_MESSAGE with a data string; JS tells them
        // apart by the key field inside that string.
        mContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("LANBT_MESSAGE", params);
    }

    private void sendTransMissonByMsg(String Msg, WritableMap params) {
        // Same emitter with an event name chosen by the caller, used for sendMessage replies.
        mContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(Msg, params);
    }

    /**
     * 物模型(TSL)是产品的配置文件，文件名为 productKey；下载后以其 properties 建该 mac 的模型表
     */
    private void getTslByPkey(final String mac, final String pKey){
        // The schema reply must have no error message and must carry a fileurl. Download and
        // parsing run on a new thread, and the table for mac is replaced only once the file
        // exists, so a failed download leaves any earlier table for that mac in place.
        BleHttpHelper.INSTANCE.getSchema(pKey, "", new NetCallBack() {
            @Override
            public void result(final String successData, String errorMsg) {
                if (!TextUtils.isEmpty(errorMsg) || TextUtils.isEmpty(successData)) {
                    GNSmartLog.e("getTslByPkey-->" + errorMsg);
                    return;
                }
                new Thread(() -> {
                    // The file is saved under the helper's directory, named after the product key
                    // with a .json suffix.
                    String path = FileHelper.INSTANCE.getFile(pKey + ".json").getPath();
                    File file = DownloadManager.downloadSmallFile(JSON.parseObject(successData).getString("fileurl"), path);
                    if (file.exists()) {
                        JSONObject tsl = JSON.parseObject(FileIOUtils.readFile2String(file));
                        // mCacheTable is a synchronized map, so this write from the download
                        // thread and the reads in setProperties go through one lock.
                        mCacheTable.put(mac, new ModelTable(tsl.getJSONArray("properties")));
                    }
                }).start();
            }
        });
    }
}
