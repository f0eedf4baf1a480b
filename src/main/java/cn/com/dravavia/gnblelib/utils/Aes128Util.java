/*
 * Performs AES in CBC mode with PKCS7 padding and a 16-byte zero IV, for both encryption and
 * decryption. The hex variants convert their inputs through HexUtil, call encrypt or decrypt, and
 * convert the result back if asked. getEncryptData puts a hex length prefix in front of the
 * payload before encrypting it. Every cipher failure prints its stack trace and yields null.
 */
package cn.com.dravavia.gnblelib.utils;

import cn.com.dravavia.utils.HexUtil;

import cn.com.dravavia.utils.log.GNSmartLog;

import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * 加密工具类.
 **/
public class Aes128Util {
    // 初始化 加入java加密和解密的环境
    static{
        // Runs once, when the class loads, and adds the Bouncy Castle provider to the providers
        // that Cipher.getInstance searches.
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * Static helpers only; no instances are meant to be made.
     */
    private Aes128Util() {
    }

    /**
     * 加密算法AES.
     */
    public static final String AES_DEFAULT = "AES";
    /**
     * AES/CBC/PKCS7Padding
     */
    public static final String AES_CBC_PKCS7Padding = "AES/CBC/PKCS7Padding";

    /**
     * 使用加密算法加密字节数组.
     * @param dataBytes 加密的字节数组
     * @param keyBytes 密钥
     * @return 返回加密的字节数组
     */
    public static byte[] encrypt(byte[] dataBytes, byte[] keyBytes) {
        // Padding always adds output, so the result is the next multiple of 16 above the input
        // length: 8 bytes give 16, and 16 bytes give 32. The key length picks the AES variant, and
        // any other size makes init throw, which gives null.
        try {
            Cipher deCipher = Cipher.getInstance(AES_CBC_PKCS7Padding);
            SecretKeySpec key = new SecretKeySpec(keyBytes, AES_DEFAULT);
            deCipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(new byte[16]));
            return deCipher.doFinal(dataBytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 使用加密算法加密hex字符串
     */
    public static byte[] encryptHex(String dataHexStr, String keyHexStr) {
        // Both strings are hex; for example, "00112233445566778899AABBCCDDEEFF" becomes a 16-byte
        // key.
        return encrypt(HexUtil.hexStr2Bytes(dataHexStr), HexUtil.hexStr2Bytes(keyHexStr));
    }

    /**
     * 使用加密算法加密hex字符串，并转换成hex字符串
     */
    public static String encryptHex2HexStr(String dataHexStr, String keyHexStr) { return HexUtil.bytes2HexStr(encryptHex(dataHexStr, keyHexStr)); };

    /**
     * 使用解密算法解密hex字符串
     */
    public static byte[] decryptHex(String dataHexStr, String keyHexStr) {
        return decrypt(HexUtil.hexStr2Bytes(dataHexStr), HexUtil.hexStr2Bytes(keyHexStr));
    }

    /**
     * 使用解密算法解密hex字符串，并转换成hex字符串
     */
    public static String decryptHex2HexStr(String dataHexStr, String keyHexStr) {
        return HexUtil.bytes2HexStr(decryptHex(dataHexStr, keyHexStr));
    }


    /**
     * 解密the decrypt bytes.
     *
     * @param dataBytes the decrypt bytes
     * @param keyBytes  the key bytes
     * @return the decrypt bytes
     **/
    public static byte[] decrypt(byte[] dataBytes, byte[] keyBytes) {
        // Uses the same zero IV and padding as encrypt and strips the padding. Input with a bad
        // length or bad padding throws inside the try, so null is returned.
        GNSmartLog.e("AES", "decrypt");
        try {
            Cipher deCipher = Cipher.getInstance(AES_CBC_PKCS7Padding);
            SecretKeySpec key = new SecretKeySpec(keyBytes, AES_DEFAULT);
            deCipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(new byte[16]));
            return deCipher.doFinal(dataBytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Prefixes the byte count as hex, padded to two digits: 3 bytes give "03". Counts above 255
     * produce three or more digits, so the prefix is a single byte only up to 255.
     */
    public static String getEncryptData(byte[] data, String key) {
        //添加长度
        String len = Integer.toHexString(data.length);
        if (len.length() < 2)
            len = "0" + len;
        String preData = len + HexUtil.bytes2HexStr(data);
        return Aes128Util.encryptHex2HexStr(preData, key);
    }


    /**
     * dataStr is hex, so its byte count is half its length: "020100" gives 3, the prefix "03", and
     * "03020100" is what gets encrypted.
     */
    public static String getEncryptData(String dataStr, String key) {
        //添加长度
        String len = Integer.toHexString(dataStr.length() / 2);
        if (len.length() < 2)
            len = "0" + len;
        String preData = len + dataStr;
        return Aes128Util.encryptHex2HexStr(preData, key);
    }

    /**
     * Prints an encrypt/decrypt round trip and two further encryptions of fixed sample hex values.
     */
    public static void main(String[] args) {
        String send = "AABBCCFEFEDDEEFF";
        String secretKey = "00112233445566778899AABBCCDDEEFF";
        String appToken = "37D01646F854B6ED629B4D881E75C2F073C27597FFEF57D94CDA37825D95D1C0";
        String userId = "0A0B0C0D0E0F1011";

        String encrypt = HexUtil.bytes2HexStr(Aes128Util.encryptHex(send, secretKey));

        System.out.println("加密 DS(DN). DS(DN) = " + encrypt);

        String decrypt = HexUtil.bytes2HexStr(Aes128Util.decryptHex(encrypt, secretKey));

        System.out.println("解密 DS(DN). DN = " + decrypt);

        String dataToStr = send + userId + appToken;
        byte[] data = Aes128Util.encryptHex(dataToStr, secretKey);

        System.out.println("0x04  加密后数据 DS(dn+userId+appToken) = " + HexUtil.bytes2HexStr(data));

        String key = "00112233445566778899998877665544";
        String dataToStr1 = "020100";

        String encryptData = Aes128Util.encryptHex2HexStr(dataToStr1, key);
        System.out.println(encryptData);

    }

}
