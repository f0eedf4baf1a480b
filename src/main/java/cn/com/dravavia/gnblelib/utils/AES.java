/*
 * Encrypts and decrypts with AES in CBC mode without padding, using the given key bytes and the
 * same constant 16-byte IV on every call. Both encrypt overloads zero-fill the plaintext up to a
 * whole number of 16-byte blocks before encrypting. desEncrypt returns the decrypted bytes as a
 * hex string, fill zeros included. Any failure, such as a key that is not 16, 24 or 32 bytes long,
 * is printed and turned into a null result.
 */
package cn.com.dravavia.gnblelib.utils;

import cn.com.dravavia.utils.HexUtil;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AES {
    public static byte[] encrypt(String sSrc, byte[] key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            int blockSize = cipher.getBlockSize();
            // Encodes the text with the platform default charset.
            byte[] dataBytes = sSrc.getBytes();
            int plaintextLength = dataBytes.length;
            // 补齐到块大小的整数倍
            if (plaintextLength % blockSize != 0) {
                // For example, 20 bytes with a block size of 16 become 20 + (16 - 4) = 32; a
                // length of 32 is left as it is.
                plaintextLength = plaintextLength + (blockSize - (plaintextLength % blockSize));
            }
            byte[] plaintext = new byte[plaintextLength];
            // The bytes past the copied data keep their default zero, and that zero tail is the
            // fill.
            System.arraycopy(dataBytes, 0, plaintext, 0, dataBytes.length);
            SecretKeySpec keyspec = new SecretKeySpec(key, "AES");
            IvParameterSpec iv = new IvParameterSpec("0123456789ABCDEF".getBytes());

            cipher.init(Cipher.ENCRYPT_MODE, keyspec, iv);

            return cipher.doFinal(plaintext);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Same zero-fill and cipher setup as the String overload, but it takes raw bytes, so no
     * charset is involved.
     */
    public static byte[] encrypt(byte[] dataBytes, byte[] key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            int blockSize = cipher.getBlockSize();
            int plaintextLength = dataBytes.length;
            // 补齐到块大小的整数倍
            if (plaintextLength % blockSize != 0) {
                plaintextLength = plaintextLength + (blockSize - (plaintextLength % blockSize));
            }
            byte[] plaintext = new byte[plaintextLength];
            System.arraycopy(dataBytes, 0, plaintext, 0, dataBytes.length);
            SecretKeySpec keyspec = new SecretKeySpec(key, "AES");
            IvParameterSpec iv = new IvParameterSpec("0123456789ABCDEF".getBytes());

            cipher.init(Cipher.ENCRYPT_MODE, keyspec, iv);

            return cipher.doFinal(plaintext);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String desEncrypt(byte[] encrypted, byte[] key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                    new IvParameterSpec("0123456789ABCDEF".getBytes()));

            // The input must be a whole number of 16-byte blocks; otherwise doFinal throws and
            // null is returned.
            byte[] original = cipher.doFinal(encrypted);

            // The trailing zero fill added on encryption is not removed, so it shows up in the hex
            // result.
            return HexUtil.bytes2HexStr(original);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
