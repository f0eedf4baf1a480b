/*
 * Runs AES encryption and decryption in two modes that share BaseCipher.doFinal. Each mode
 * supplies only its transformation string and builds the key and parameter spec, and doFinal
 * creates a new Cipher on each call. Exceptions never reach the caller: they are logged and turned
 * into an empty array, so an empty result means failure.
 */
package cn.com.dravavia.utils

import cn.com.dravavia.utils.log.GNSmartLog

import com.blankj.utilcode.util.ArrayUtils

import java.security.Key
import java.security.Security
import java.security.spec.AlgorithmParameterSpec
import java.util.Arrays

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

import org.bouncycastle.jce.provider.BouncyCastleProvider

object CipherHelper {
    private const val TAG = "CipherHelper"

    object CBC : BaseCipher() {

        /**
         * 加密
         *
         * @param dataBytes 加密的数据
         * @param bleKey    加密秘钥（16进制串）
         * @param iv        加密偏移量
         * @return 密文
         */
        fun encrypt(dataBytes: ByteArray, bleKey: String, iv: String): ByteArray {
            //一个Byte为8bit 一个字节也是8位
            val plaintextLength =
                dataBytes.size
            // 计算 padding 的字节数
            val paddingSize = 16 - (plaintextLength % 16)
            // Padding is added by hand because the transformation is NoPadding. Each pad byte
            // holds the pad count, and a full block is added when the length is already a multiple
            // of 16. For example, 20 bytes get 12 bytes of value 12, and 32 bytes get 16 bytes of
            // value 16.
            val padding = ByteArray(paddingSize)
            Arrays.fill(padding, paddingSize.toByte())

            val newDataBytes = ArrayUtils.add(dataBytes, padding)
            GNSmartLog.d("AesUtil", "pre encrypt ${HexUtil.bytes2HexStr(newDataBytes)}")

            // The key is decoded from hex, while the IV is the UTF-8 bytes of the string, not
            // hex-decoded.
            val skey = SecretKeySpec(HexUtil.hexStr2Bytes(bleKey), "AES")
            val ivp = IvParameterSpec(iv.toByteArray())

            return doFinal(Cipher.ENCRYPT_MODE, skey, ivp, newDataBytes!!)
        }

        /**
         * 解密
         */
        fun decrypt(dataBytes: ByteArray, bleKey: ByteArray, iv: ByteArray): ByteArray {
            // Decryption does not strip the padding, because NoPadding leaves it, so callers get
            // the padded plaintext.
            val skey = SecretKeySpec(bleKey, "AES")
            val ivp = IvParameterSpec(iv)

            return doFinal(Cipher.DECRYPT_MODE, skey, ivp, dataBytes)
        }

        override val transformation: String
            get() = "AES/CBC/NoPadding"
    }

    object CCM : BaseCipher() {
        //AES-CCM 加解密

        fun encrypt(key: ByteArray, nonce: ByteArray, plain: ByteArray, flagLength: Int): ByteArray {
            Security.addProvider(BouncyCastleProvider())
            val skey = SecretKeySpec(key, "AES")
            // The tag length is given in bytes and converted to bits for the spec, so 4 becomes
            // 32.
            val sparam = GCMParameterSpec(flagLength * 8, nonce)
            return doFinal(Cipher.ENCRYPT_MODE, skey, sparam, plain)
        }

        fun decrypt(key: ByteArray, nonce: ByteArray, value: ByteArray, flagLength: Int): ByteArray {
            Security.addProvider(BouncyCastleProvider())
            val skey = SecretKeySpec(key, "AES")
            val sparam = GCMParameterSpec(flagLength * 8, nonce)
            return doFinal(Cipher.DECRYPT_MODE, skey, sparam, value)
        }

        override val transformation: String
            get() = "AES/CCM/NoPadding"
    }

    abstract class BaseCipher {
        abstract val transformation: String

        internal fun doFinal(
            mode: Int,
            key: Key,
            params: AlgorithmParameterSpec,
            data: ByteArray
        ): ByteArray {
            return try {
                val instance = Cipher.getInstance(transformation)
                instance.init(mode, key, params)
                instance.doFinal(data)
            } catch (e: Exception) {
                GNSmartLog.d(TAG, e)
                byteArrayOf()
            }
        }
    }
}
