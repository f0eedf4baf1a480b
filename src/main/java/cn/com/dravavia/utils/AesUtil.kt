package cn.com.dravavia.utils

/**
 * AES-CBC for the BLE link, handed on to CipherHelper.CBC: the key is the hex string bleKey and
 * the IV is the bytes of random.
 */
object AesUtil {

    /**
     * Pads and encrypts; null when the cipher fails (CipherHelper answers an empty array then).
     */
    @JvmStatic
    fun encrypt(data: ByteArray, bleKey: String, random: String): ByteArray? =
        CipherHelper.CBC.encrypt(data, bleKey, random).takeIf { it.isNotEmpty() }

    /**
     * Decrypts without removing the padding, which the caller strips.
     */
    @JvmStatic
    fun decrypt(data: ByteArray, bleKey: String, random: String): ByteArray =
        CipherHelper.CBC.decrypt(data, HexUtil.hexStr2Bytes(bleKey), random.toByteArray())
}
