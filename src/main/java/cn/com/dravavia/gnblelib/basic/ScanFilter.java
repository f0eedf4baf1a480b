package cn.com.dravavia.gnblelib.basic;

import org.json.JSONObject;

/**
 * object holds one scanned advertisement as an org.json JSONObject, not a fastjson one.
 */
public interface ScanFilter {
    /***
     *
     * @param object 扫描到ble广播数据
     * @return true 过滤
     */
    boolean filter(JSONObject object);
}
