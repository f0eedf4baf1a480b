/*
 * Builds one framed, encrypted command string for the lock. getEncryptData packs the serial
 * number, data type, encode type, command and optional hex payload into a hex plaintext, encrypts
 * it with the given key, and prefixes the source and target addresses. It then wraps the result as
 * A9, length byte, body, checksum, 9A. The setters must be called first, because getEncryptData
 * reads the fields directly and has no defaults beyond Java's zero and null.
 */
package cn.com.dravavia.gnblelib.basic.bleLock.model;

import cn.com.dravavia.gnblelib.utils.Aes128Util;
import cn.com.dravavia.gnblelib.utils.DataUtils;
import cn.com.dravavia.utils.HexUtil;
import cn.com.dravavia.utils.log.GNSmartLog;

/**
 * Description: 设备加密Model
 */
public class LockEModel {
    /**
     * Each int field is written with %02X, so it must be 0–255 to take exactly two hex digits in
     * the frame.
     */
    private int dataType;
    private int ecodeType;
    private int cmd;
    private int pkSerialNum;
    /**
     * Hex payload. It must be non-null, because getEncryptData calls length() on it, and an empty
     * string selects the header-only plaintext.
     */
    private String dataValue;
    private int fromAddr;
    private int targetAddr;
    public int getFromAddr() {
        return fromAddr;
    }

    public void setFromAddr(int fromAddr) {
        this.fromAddr = fromAddr;
    }

    public int getTargetAddr() {
        return targetAddr;
    }

    public void setTargetAddr(int targetAddr) {
        this.targetAddr = targetAddr;
    }


    public int getPkSerialNum() {
        return pkSerialNum;
    }

    public void setPkSerialNum(int pkSerialNum) {
        this.pkSerialNum = pkSerialNum;
    }




    public int getDataType() {
        return dataType;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public int getEcodeType() {
        return ecodeType;
    }

    public void setEcodeType(int ecodeType) {
        this.ecodeType = ecodeType;
    }

    public int getCmd() {
        return cmd;
    }

    public void setCmd(int cmd) {
        this.cmd = cmd;
    }

    public String getDataValue() {
        return dataValue;
    }

    public void setDataValue(String dataValue) {
        this.dataValue = dataValue;
    }

    /**
     * The key bytes are turned into a hex string before they reach the encryption call.
     */
    public String getEncryptData(byte[] localCilper) {

        byte[] secret;
        if (dataValue.length() == 0) {
            // With no payload the plaintext is only the four header bytes; for example, serial 1,
            // type 2, encode 0, cmd 5 gives "01020005".
            String dataStr = String.format("%02X%02X%02X%02X", pkSerialNum, dataType, ecodeType, cmd);
            GNSmartLog.e("加密前data--->" + dataStr);
             secret = Aes128Util.encryptHex(String.format("%02X%02X%02X%02X",
                     pkSerialNum, dataType, ecodeType, cmd), HexUtil.bytes2HexStr(localCilper));

        }else {
            // This logged string always carries the payload byte count; for example, payload
            // "AABB" adds "02AABB" after the command.
            String dataStr = String.format("%02X%02X%02X%02X%02X%s", pkSerialNum, dataType, ecodeType,
                    cmd, DataUtils.hexString2ByteArray(dataValue).length, dataValue);
            GNSmartLog.e("加密前data--->" + dataStr);
            switch (ecodeType) {
                case 3:
                case 2:
                case 1:
                    // 这几种类型不带数据长度字节
                    secret = Aes128Util.encryptHex(String.format("%02X%02X%02X%02X%s",
                            pkSerialNum, dataType, ecodeType, cmd, dataValue),
                            HexUtil.bytes2HexStr(localCilper));

                    break;
                // Other encode types put the payload's byte count between the command and the
                // payload, so "AABB" is sent as "02AABB".
                default:
                    secret = Aes128Util.encryptHex(String.format("%02X%02X%02X%02X%02X%s",
                            pkSerialNum, dataType, ecodeType, cmd, DataUtils.hexString2ByteArray(dataValue).length, dataValue),
                            HexUtil.bytes2HexStr(localCilper));

                    break;

            }
        }



        // The addresses stay outside the ciphertext, so the body is fromAddr, then targetAddr,
        // then the ciphertext in upper-case hex.
        String data2 = String.format("%02X%02X%s", fromAddr, targetAddr, DataUtils.bytes2HexUp(secret));


        GNSmartLog.e("串口组包前data--->" + data2);

        byte[] dataLength = DataUtils.hexString2ByteArray(data2);
        // 长度字节 = 数据字节数 + 1，校验和从长度字节开始累加
        int length = 1 + dataLength.length;
        int totalData = length;

        for (int i = 0; i < dataLength.length; i++) {
            // Java bytes are signed, so negative values are shifted by 256 to add their unsigned
            // value.
            int value = dataLength[i] < 0 ? (dataLength[i] + 256) : dataLength[i];
            totalData = totalData + value;
        }
        GNSmartLog.e("--totalData--" + totalData);

        // For example, a body of 01 02 FF gives length 4 and a total of 4+1+2+255 = 262, so the
        // checksum is 262 % 256 = 6.
        int crc = totalData % 256;
        GNSmartLog.e("crc--->" + crc);

        // The body must stay at or under 254 bytes so the length still fits two hex digits.
        return String.format("A9%02X%s%02X9A", length, data2, crc);
    }


}
