package cn.com.dravavia.ble.ota.listener;

/**
 * In OTAHttpApi, success comes with errorMsg null and failure with successData null.
 */
public interface NetCallBack {
    /**
     * 网络请求结果回调
     * @param successData 成功时候的数据  json的形式
     * @param errorMsg  失败的时候的消息
     */
    void result(String successData, String errorMsg);
}
