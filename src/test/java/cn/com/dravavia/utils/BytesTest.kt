/*
 * Pins down the conversions the packet builders rely on. DigitalUtils is little-endian at every
 * width, and NumberHelper's big-endian form is the reverse. The extension-function forms of
 * ArrayTool, NumberHelper and ObjectTool must match their plain calls. HexUtil converts hex both
 * ways, and AesUtil gives the same bytes as CipherHelper.CBC. Failure cases are covered too: null
 * or empty input, non-decimal strings, an address over two bytes and an IV of the wrong length.
 */
package cn.com.dravavia.utils

import cn.com.dravavia.utils.NumberHelper.toByteArrayWithBigEndian
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Byte order, lengths and hex forms that the BLE and mesh protocols build their packets from. */
@RunWith(RobolectricTestRunner::class)
class BytesTest {

    /**
     * Takes ints so that values over 0x7F can be written without casts; each is cut to its low
     * byte.
     */
    private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }

    @Test
    fun digitalUtilsIsLittleEndianAtEveryLength() {
        // A one-byte request keeps only the low byte, so 0x1FF becomes FF.
        assertArrayEquals(bytes(0xFF), DigitalUtils.toByteArray(0x1FF, 1))
        assertArrayEquals(bytes(0x0F, 0x26), DigitalUtils.toByteArray(0x260F, 2))
        assertArrayEquals(bytes(0x78, 0x56, 0x34, 0x12), DigitalUtils.toByteArray(0x12345678, 4))
        assertEquals(255, DigitalUtils.byteArrayToInt(bytes(0xFF)))
        assertEquals(0x260F, DigitalUtils.byteArrayToInt(bytes(0x0F, 0x26)))
        assertEquals(0x12345678, DigitalUtils.byteArrayToInt(bytes(0x78, 0x56, 0x34, 0x12)))
        // A null array reads as 0 instead of throwing.
        assertEquals(0, DigitalUtils.byteArrayToInt(null))
        // The mesh opcodes and HexUtil.converAddress use the same order.
        assertEquals(HexUtil.converAddress(0x1234), HexUtil.bytes2HexStr(DigitalUtils.toByteArray(0x1234, 2)))
        assertArrayEquals(bytes(0x12, 0x34), 0x1234.toByteArrayWithBigEndian(2))

        // 1.5f has the IEEE bits 0x3FC00000, which little-endian order writes as 00 00 C0 3F.
        assertArrayEquals(bytes(0, 0, 0xC0, 0x3F), DigitalUtils.toByteArray(1.5f))
        assertEquals(1.5f, DigitalUtils.toFloat(bytes(0, 0, 0xC0, 0x3F)))

        assertTrue(DigitalUtils.isInteger("49153"))
        // Only decimal digits count, so C001 is rejected, and getInt then falls back to its
        // default 0.
        assertFalse(DigitalUtils.isInteger("C001"))
        assertEquals(49153, DigitalUtils.getInt("49153", 0))
        assertEquals(0, DigitalUtils.getInt("C001", 0))
    }

    @Test
    fun plainAndExtensionFormsGiveTheSameBytes() {
        val a = bytes(1, 2, 3)
        val b = bytes(0xAB, 0xCD)
        with(ArrayTool) {
            // Inside with, the extension forms come from the same object as the plain calls, so
            // each pair must give equal results.
            assertArrayEquals(a.add(b), ArrayTool.add(a, b))
            assertArrayEquals(bytes(1, 2, 3, 0xAB, 0xCD), ArrayTool.add(a, b))
            assertArrayEquals(a.add(7.toByte()), ArrayTool.add(a, 7.toByte()))
            assertArrayEquals(a.subArray(1, 3), ArrayTool.subArray(a, 1, 3))
            // subArray's end is exclusive, so indexes 1 to 3 give the bytes 2 and 3.
            assertArrayEquals(bytes(2, 3), ArrayTool.subArray(a, 1, 3))
            assertArrayEquals(0x0102.toByteArray(2), ArrayTool.toByteArray(0x0102, 2))
            assertEquals(b.toInt(), ArrayTool.toInt(b))
        }
        with(NumberHelper) {
            assertEquals(b.toHexString(), NumberHelper.toHexString(b))
            assertEquals("ABCD", NumberHelper.toHexString(b))
            assertArrayEquals("ABCD".hex2ByteArray(), NumberHelper.hex2ByteArray("ABCD"))
            assertArrayEquals("ABCD".hexToByteArray(), NumberHelper.hexToByteArray("ABCD"))
            assertArrayEquals(b, NumberHelper.hexToByteArray("ABCD"))
            assertEquals(b.toInt(), NumberHelper.toInt(b))
            assertArrayEquals(0x0102.toByteArrayWithBigEndian(2), NumberHelper.toByteArrayWithBigEndian(0x0102, 2))
            assertEquals("12".toIntWithSecurity(0xFFFF), NumberHelper.toIntWithSecurity("12", 0xFFFF))
            // A string that isn't a number yields the given default, here 0xFFFF.
            assertEquals(0xFFFF, NumberHelper.toIntWithSecurity("pid", 0xFFFF))
        }
        with(ObjectTool) {
            assertEquals(mapOf("k" to 1).stringify(), ObjectTool.stringify(mapOf("k" to 1)))
            assertEquals(a.getIdentityHashCode(), ObjectTool.getIdentityHashCode(a))
        }
    }

    @Test
    fun hexUtilConvertsBothWays() {
        assertArrayEquals(bytes(0x00, 0xFF, 0x7A), HexUtil.hexStr2Bytes("00FF7A"))
        assertEquals("00FF7A", HexUtil.bytes2HexStr(bytes(0x00, 0xFF, 0x7A)))
        // An empty array gives null, not an empty string, so callers must check for null.
        assertNull(HexUtil.bytes2HexStr(ByteArray(0)))
        // An address wider than two bytes, such as 0x12345, gives the empty string.
        assertEquals("", HexUtil.converAddress(0x12345))
        // 78563412 read little-endian is 0x12345678.
        assertEquals(0x12345678, HexUtil.littleEndianHex2Int("78563412"))
        // The lock's cipher: product key halves XOR the device name bytes, forwards then reversed.
        assertEquals("4040404040404040414D4D49494D4D51",
            HexUtil.bytes2HexStr(HexUtil.pkDNCipher("ABCDEFGHIJKLMNOP", "0102030405060708")))
    }

    @Test
    fun aesUtilHandsOnToCipherHelper() {
        val key = "00112233445566778899AABBCCDDEEFF"
        val random = "0123456789abcdef"
        val plain = ByteArray(20) { it.toByte() }
        val encrypted = AesUtil.encrypt(plain, key, random)!!
        assertArrayEquals(CipherHelper.CBC.encrypt(plain, key, random), encrypted)
        // 20 plain bytes round up to two 16-byte blocks.
        assertEquals(32, encrypted.size)
        // Padding is left for the caller to strip: 12 bytes of 0x0C.
        val decrypted = AesUtil.decrypt(encrypted, key, random)
        assertArrayEquals(plain, decrypted.copyOf(20))
        assertArrayEquals(ByteArray(12) { 12 }, decrypted.copyOfRange(20, 32))
        // A failed cipher (the IV must be 16 bytes) is null, which the caller checks.
        assertNull(AesUtil.encrypt(plain, key, "short"))
    }
}
