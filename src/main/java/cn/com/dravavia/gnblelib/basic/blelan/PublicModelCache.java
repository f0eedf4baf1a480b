/*
 * Builds two fixed tables of model descriptors when the object is constructed. The encode table
 * turns an identifier into its hex model code and type. The decode table turns a received model
 * code back into an identifier and type. Each entry is a fresh TslCache from getTslCache, so
 * encode and decode entries never share an object. Nothing here removes entries afterwards, so the
 * tables keep their contents for the life of the object.
 */
package cn.com.dravavia.gnblelib.basic.blelan;

import cn.com.dravavia.gnblelib.basic.blelan.model.DataType;
import cn.com.dravavia.gnblelib.basic.blelan.model.ModelTable;
import cn.com.dravavia.gnblelib.basic.blelan.model.TslCache;

/**
 * 内置物模型缓存：编码表以 identifier 为键，解码表以 ModelCode 为键
 */
public class PublicModelCache {

    /**
     * Keyed by identifier string, e.g. "PowerSwitch_1" maps to model code "1001" with type bool.
     */
    private ModelTable mEcodeModelTable = new ModelTable();
    /**
     * Keyed by the four-hex-digit model code string, e.g. "5FFF" maps back to identifier "Online";
     * the map compares strings exactly, so lookups must use the same upper-case spelling as the
     * keys below.
     */
    private ModelTable mDcodeModelTable = new ModelTable();

    public PublicModelCache() {
        // The two fills build separate entries and touch separate tables, so their order does not
        // affect the result.
        initEcodeCache();
        initDcodeCache();
    }

    /**
     * Returns the live table rather than a copy, so entries a caller adds through addTable show up
     * in later lookups.
     */
    public ModelTable getmEcodeModelTable() {
        return mEcodeModelTable;
    }

    public ModelTable getmDcodeModelTable() {
        return mDcodeModelTable;
    }

    private void initEcodeCache() {

        // addTable puts into a HashMap, so registering the same key twice keeps only the later
        // entry.
        mEcodeModelTable.addTable("getGWMacPid", getTslCache("getGWMacPid", "6007", "struct"));
        mEcodeModelTable.addTable("IsDeviceAdded", getTslCache("IsDeviceAdded", "6008", "array"));
        mEcodeModelTable.addTable("permitSubDev", getTslCache("permitSubDev", "6001", "struct"));
        mEcodeModelTable.addTable("permitSubDevWithPk", getTslCache("permitSubDevWithPk", "6003", "struct"));
        // The switch channels are listed from 3 down to 0, but each entry goes under its own key,
        // so listing order has no effect on lookups.
        mEcodeModelTable.addTable("PowerSwitch_3", getTslCache("PowerSwitch_3", "1003", "bool"));// SWITCH
        mEcodeModelTable.addTable("PowerSwitch_2", getTslCache("PowerSwitch_2", "1002", "bool"));// SWITCH
        mEcodeModelTable.addTable("PowerSwitch_1", getTslCache("PowerSwitch_1", "1001", "bool"));// SWITCH
        mEcodeModelTable.addTable("PowerSwitch", getTslCache("PowerSwitch", "1000", "bool"));// SWITCH
        mEcodeModelTable.addTable("Online",getTslCache("Online","5FFF","bool"));
        // The type "int" is not a case in TslCache.getEType, so it falls to the default "000001",
        // which getDType maps back to "int".
        mEcodeModelTable.addTable("productId", getTslCache("productId", "0003", "int"));//设备pid
        // "byte" encodes as "001010", the same code getEType gives for "hex", so both decode back
        // as "byte".
        mEcodeModelTable.addTable("deviceName", getTslCache("deviceName", "0004", "byte"));
        mEcodeModelTable.addTable("MultiModels", getTslCache("MultiModels", "000C", "array"));
        mEcodeModelTable.addTable("ArrayItem", getTslCache("ArrayItem", "0009", "struct"));
        mEcodeModelTable.addTable("status", getTslCache("status", "1024", "bool"));
        mEcodeModelTable.addTable("PropCode", getTslCache("PropCode", "000A", "int"));
        mEcodeModelTable.addTable("setWiFiPwd", getTslCache("setWiFiPwd", "600A", "struct"));//setWiFiPwd
        // "text" encodes as "000110" through getEType.
        mEcodeModelTable.addTable("WiFi_ssid", getTslCache("WiFi_ssid", "1027", "text"));
        mEcodeModelTable.addTable("WiFi_pwd", getTslCache("WiFi_pwd", "1028", "text"));
        mEcodeModelTable.addTable("light", getTslCache("light", "1006", "bool"));
        mEcodeModelTable.addTable("memory", getTslCache("memory", "1007", "bool"));
        mEcodeModelTable.addTable("getMultiControlSwitches", getTslCache("getMultiControlSwitches", "6009", "struct"));
        mEcodeModelTable.addTable("getSyncSubDev", getTslCache("getSyncSubDev", "6101", "struct"));
        mEcodeModelTable.addTable("DeleteDev", getTslCache("DeleteDev", "6005", "struct"));
        // setmEChildType returns the same TslCache, so the child type "hex" is attached within the
        // same expression; only this entry and the next carry a child type, and their decode
        // counterparts do not.
        mEcodeModelTable.addTable("getWLBind", getTslCache("getWLBind", "600B", "struct").setmEChildType("hex"));
        mEcodeModelTable.addTable("setWLBindSuccess", getTslCache("setWLBindSuccess", "600C", "struct").setmEChildType("hex"));
        mEcodeModelTable.addTable("getLoadStatus", getTslCache("getLoadStatus", "600D", "struct"));
        // Bound_Devices and its P1 to P8 variants take consecutive codes from 100C through 1014,
        // all typed array, with identical types in the decode table.
        mEcodeModelTable.addTable("Bound_Devices", getTslCache("Bound_Devices", "100C", "array"));
        mEcodeModelTable.addTable("Bound_Devices_P1", getTslCache("Bound_Devices_P1", "100D", "array"));
        mEcodeModelTable.addTable("Bound_Devices_P2", getTslCache("Bound_Devices_P2", "100E", "array"));
        mEcodeModelTable.addTable("Bound_Devices_P3", getTslCache("Bound_Devices_P3", "100F", "array"));
        mEcodeModelTable.addTable("Bound_Devices_P4", getTslCache("Bound_Devices_P4", "1010", "array"));
        mEcodeModelTable.addTable("Bound_Devices_P5", getTslCache("Bound_Devices_P5", "1011", "array"));
        mEcodeModelTable.addTable("Bound_Devices_P6", getTslCache("Bound_Devices_P6", "1012", "array"));
        mEcodeModelTable.addTable("Bound_Devices_P7", getTslCache("Bound_Devices_P7", "1013", "array"));
        mEcodeModelTable.addTable("Bound_Devices_P8", getTslCache("Bound_Devices_P8", "1014", "array"));
        // The three load-status codes 5001 to 5003 are bool in both tables.
        mEcodeModelTable.addTable("LoadStatus_1", getTslCache("LoadStatus_1", "5001", "bool"));
        mEcodeModelTable.addTable("LoadStatus_2", getTslCache("LoadStatus_2", "5002", "bool"));
        mEcodeModelTable.addTable("LoadStatus_3", getTslCache("LoadStatus_3", "5003", "bool"));

    }

    /**
     * Mirrors the encode entries but is keyed by model code. Some codes carry a different type
     * here than in the encode table: 6001, 600B, 600C and 6101 are array here but struct there, so
     * a lookup by code and a lookup by identifier can report different types for the same
     * property.
     */
    private void initDcodeCache() {
        mDcodeModelTable.addTable("6007",getTslCache("getGWMacPid","6007","struct"));
        mDcodeModelTable.addTable("6008",getTslCache("IsDeviceAdded","6008","array"));
        // permitSubDev is array here but struct in the encode table; the two tables are read
        // independently, so changing one type does not change the other.
        mDcodeModelTable.addTable("6001",getTslCache("permitSubDev","6001","array"));
        mDcodeModelTable.addTable("6003",getTslCache("permitSubDevWithPk","6003","struct"));

        mDcodeModelTable.addTable("1001",getTslCache("PowerSwitch_1","1001","bool"));
        mDcodeModelTable.addTable("1002",getTslCache("PowerSwitch_2","1002","bool"));
        mDcodeModelTable.addTable("1003",getTslCache("PowerSwitch_3","1003","bool"));
        mDcodeModelTable.addTable("1000",getTslCache("PowerSwitch","1000","bool"));
        mDcodeModelTable.addTable("5FFF",getTslCache("Online","5FFF","bool"));
        mDcodeModelTable.addTable("0003",getTslCache("productId","0003","int"));
        mDcodeModelTable.addTable("0004",getTslCache("deviceName","0004","byte"));
        mDcodeModelTable.addTable("000C",getTslCache("MultiModels","000C","array"));
        mDcodeModelTable.addTable("0009",getTslCache("ArrayItem","0009","struct"));
        mDcodeModelTable.addTable("1024",getTslCache("status","1024","bool"));
        mDcodeModelTable.addTable("000A",getTslCache("PropCode","000A","int"));
        mDcodeModelTable.addTable("600A",getTslCache("setWiFiPwd","600A","struct"));
        // These two decode entries have no child type, unlike the encode entries for the same
        // identifiers.
        mDcodeModelTable.addTable("600B",getTslCache("getWLBind","600B","array"));
        mDcodeModelTable.addTable("600C",getTslCache("setWLBindSuccess","600C","array"));
        mDcodeModelTable.addTable("600D",getTslCache("getLoadStatus","600D","struct"));
        mDcodeModelTable.addTable("1027",getTslCache("WiFi_ssid","1027","text"));
        mDcodeModelTable.addTable("1028",getTslCache("WiFi_pwd","1028","text"));
        mDcodeModelTable.addTable("1006",getTslCache("light","1006","bool"));
        mDcodeModelTable.addTable("1007",getTslCache("memory","1007","bool"));

        mDcodeModelTable.addTable("6009",getTslCache("getMultiControlSwitches","6009","struct"));
        mDcodeModelTable.addTable("6101",getTslCache("getSyncSubDev","6101","array"));
        mDcodeModelTable.addTable("6005",getTslCache("DeleteDev","6005","struct"));

        mDcodeModelTable.addTable("100C",getTslCache("Bound_Devices","100C","array"));
        mDcodeModelTable.addTable("100D",getTslCache("Bound_Devices_P1","100D","array"));
        mDcodeModelTable.addTable("100E",getTslCache("Bound_Devices_P2","100E","array"));
        mDcodeModelTable.addTable("100F",getTslCache("Bound_Devices_P3","100F","array"));
        mDcodeModelTable.addTable("1010",getTslCache("Bound_Devices_P4","1010","array"));
        mDcodeModelTable.addTable("1011",getTslCache("Bound_Devices_P5","1011","array"));
        mDcodeModelTable.addTable("1012",getTslCache("Bound_Devices_P6","1012","array"));
        mDcodeModelTable.addTable("1013",getTslCache("Bound_Devices_P7","1013","array"));
        mDcodeModelTable.addTable("1014",getTslCache("Bound_Devices_P8","1014","array"));

        mDcodeModelTable.addTable("5001",getTslCache("LoadStatus_1","5001","bool"));
        mDcodeModelTable.addTable("5002",getTslCache("LoadStatus_2","5002","bool"));
        mDcodeModelTable.addTable("5003",getTslCache("LoadStatus_3","5003","bool"));

    }


    /**
     * Every descriptor built here gets access mode "rw", which TslCache.getCmd turns into "11".
     * The type string goes unchanged into a new DataType, and TslCache.getDataType later returns
     * it lower-cased.
     */
    private TslCache getTslCache(String identifier, String modleCode, String eType) {
        TslCache tslCache = new TslCache();
        tslCache.setAccessMode("rw");
        tslCache.setIdentifier(identifier);
        tslCache.setModelCode(modleCode);
        DataType dataType = new DataType();
        dataType.setType(eType);
        tslCache.setDataType(dataType);
        return tslCache;
    }
}
