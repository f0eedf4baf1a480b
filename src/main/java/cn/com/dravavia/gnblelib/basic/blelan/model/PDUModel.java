/*
 * Assembles one property frame as a hex string. Its parts are an optional SDK-type-and-MAC prefix,
 * a length byte, one byte packing the command bits with the data type bits, the model code, and
 * the value. The setters fill the fields and getPduEcode formats them, so mCDM, mDataTYpe and
 * mModel must be set before it is called.
 */
package cn.com.dravavia.gnblelib.basic.blelan.model;

import cn.com.dravavia.gnblelib.utils.DataUtils;
import cn.com.dravavia.utils.log.GNSmartLog;

/**
 * PDU = Property Definition Unit
 * CDM = Command Definition Model
 * 数据： L + CDM + DataType + Model + Value
 */
public class PDUModel {

    /**
     * Defaults to two bits, so without setmSdkType the first byte comes from six bits, e.g. "00"
     * plus MAC length "0110" gives 06.
     */
    private String mSdkType = "00";//SDK Type 二进制
    private String mMac;// mac地址
    private String mCDM;//CDM 二进制
    private String mDataTYpe;//Data Type 6bit
    private String mModel;//ModelCode
    private String mValue = "";//ModelValue


    public String getmSdkType() {
        return mSdkType;
    }

    /**
     * 以 4 位二进制字符串保存 SDK 类型
     * @param type SDK 类型
     */
    public void setmSdkType(int type) {
        // e.g. type 1 becomes "0001", and with a six-byte MAC the first byte becomes 0x16.
        this.mSdkType = toBinary(type,4);
    }

    public void setmMac(String mMac) {
        this.mMac = mMac;
    }

    public String getmMac() {
        return mMac;
    }

    public String getmCDM() {
        return mCDM;
    }

    public void setmCDM(String mCDM) {
        this.mCDM = mCDM;
    }

    public String getmDataTYpe() {
        return mDataTYpe;
    }

    public void setmDataTYpe(String mDataTYpe) {
        this.mDataTYpe = mDataTYpe;
    }

    public String getmModel() {
        return mModel;
    }

    public void setmModel(String mModel) {
        this.mModel = mModel;
    }

    public String getmValue() {
        return mValue;
    }

    public void setmValue(String mValue) {
        this.mValue = mValue;
    }

    // 有 mac 时：[SDK Type + mac 长度] mac L [CDM + DataType] Model Value；否则省略前两段
    public String getPduEcode() {
        GNSmartLog.e(String.format("length -- >%02X", DataUtils.hexString2ByteArray(getmValue()).length + 3));
        String pduData = "";

        // The length byte is the value's byte count plus 3, e.g. value "01" gives 04 and the
        // default empty value gives 03. The packed byte joins the bit strings, e.g. CDM "11" and
        // type "000101" give "011000101", which parses to 0xC5; the leading "0" does not change
        // it.
        if (getmMac() != null) {
            byte[] macBytes = DataUtils.hexString2ByteArray(getmMac());
            String bit = toBinary(macBytes.length, 4);
            pduData = String.format("%02X%s%02X%02X%s%s",
                    Integer.parseInt((getmSdkType() + bit), 2),
                    getmMac(),
                    DataUtils.hexString2ByteArray(getmValue()).length + 3,
                    Integer.parseInt(("0" + mCDM + mDataTYpe), 2),
                    getmModel(),
                    getmValue());

        } else {
            pduData = String.format("%02X%02X%s%s", DataUtils.hexString2ByteArray(getmValue()).length + 3,
                    Integer.parseInt((mCDM + mDataTYpe), 2),
                    getmModel(),
                    getmValue());
        }
        GNSmartLog.d("pduData--->" + pduData);
        return pduData;
    }

    //  转换二进制字符串，高位补零到 bit 位
    private String toBinary (int num,int bit){
        // Setting bit number `bit` forces a leading 1 that substring(1) then drops, leaving num
        // zero-padded to `bit` digits, e.g. num 6, bit 4: 16|6 = 22 = "10110", giving "0110". num
        // must be below 1<<bit for the result to have exactly `bit` digits.
        int temp = 1<<bit;
        temp = num|temp;
        String str = Integer.toBinaryString(temp);
        str = str.substring(1);
        return str;
    }
}
