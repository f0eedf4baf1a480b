/*
 * Holds model descriptors in a map from a string key to TslCache. The map is either filled through
 * addTable or built from a JSON array, where each key is the CRC16 of the identifier's bytes.
 * getmListModels is set only by the JSON constructor and stays null otherwise.
 */
package cn.com.dravavia.gnblelib.basic.blelan.model;

import cn.com.dravavia.gnblelib.utils.CRC16;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModelTable {
    private Map<String, TslCache> mTable;
    private List<TslCache> mListModels;


    public ModelTable() {
        mTable =new HashMap<>();
    }

    public ModelTable(JSONArray jsonArray) {
        mListModels = JSON.parseArray(jsonArray.toJSONString(),TslCache.class);
        initTable();
    }

    // 以 identifier 的 CRC16 作为键建表
    private void initTable() {
        if (mListModels == null) return;
        mTable = new HashMap<>();
        for (TslCache tslCache : mListModels){
            // getBytes() uses the platform default charset, so keys for non-ASCII identifiers
            // depend on that charset.
            mTable.put(CRC16.getCalcCrc(tslCache.getIdentifier().getBytes()),tslCache);
        }
    }

    public void addTable(String modelCode, TslCache tslCache){
        mTable.put(modelCode,tslCache);
    }

    public List<TslCache> getmListModels() {
        return mListModels;
    }

    public TslCache getTslCache(String modelCode) {
        // Returns null both for an absent key and when initTable found no list and left the map
        // unset.
        if (null == mTable) return null;
        return mTable.get(modelCode);
    }
}
