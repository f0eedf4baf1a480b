/*
 * Checks the byte layout of a lock frame built by LockEModel with a key from HexUtil.pkDNCipher.
 * It also checks that Aes128Util pads a full block and decrypts back to the input.
 */
package cn.com.dravavia.gnblelib

import cn.com.dravavia.gnblelib.basic.bleLock.model.LockEModel
import cn.com.dravavia.gnblelib.utils.Aes128Util
import cn.com.dravavia.gnblelib.utils.DataUtils
import cn.com.dravavia.utils.HexUtil
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The lock frame rules: A9, length, addresses, the message sealed with the frame key, checksum, 9A. */
@RunWith(RobolectricTestRunner::class)
class LockFrameTest {
    private val key = HexUtil.pkDNCipher("a1LockProduct01", "03E9C0FFEE000011")

    /**
     * Only the encoding and the value vary between frames. The addresses are fixed at 3 to 1, the
     * serial at 7, the data type at 1 and the command at 9.
     */
    private fun frame(ecode: Int, value: String) = DataUtils.hexString2ByteArray(LockEModel().apply {
        cmd = 0x09; fromAddr = 3; targetAddr = 1; pkSerialNum = 7; dataType = 1; ecodeType = ecode; dataValue = value
    }.getEncryptData(key))

    @Test
    fun frameCarriesLengthChecksumAndTheSealedMessage() {
        val f = frame(0, "A1B2")
        assertEquals(0xA9, f[0].toInt() and 0xFF)
        assertEquals(0x9A, f.last().toInt() and 0xFF)
        // The length byte counts every byte except A9, itself and 9A, so it includes the checksum.
        assertEquals(f.size - 3, f[1].toInt() and 0xFF)
        // The checksum is the low byte of the sum from the length byte through the last sealed
        // byte.
        assertEquals((1 until f.size - 2).sumOf { f[it].toInt() and 0xFF } % 256, f[f.size - 2].toInt() and 0xFF)
        assertEquals(3, f[2].toInt())
        assertEquals(1, f[3].toInt())
        // Plain encoding puts the value's length before it; encodings 1 to 3 don't.
        val plain = Aes128Util.decrypt(f.copyOfRange(4, f.size - 2), key)
        // These are the fields set above, in order: serial 07, data type 01, encoding 00, command
        // 09, length 02, value A1B2.
        assertEquals("0701000902A1B2", DataUtils.bytes2HexUp(plain))
        assertEquals("07010309A1B2", DataUtils.bytes2HexUp(Aes128Util.decrypt(frame(3, "A1B2").let { it.copyOfRange(4, it.size - 2) }, key)))
    }

    @Test
    fun aesPadsAWholeBlockAndRoundTrips() {
        val data = ByteArray(16) { it.toByte() }
        val sealed = Aes128Util.encrypt(data, key)
        // A 16-byte input grows to 32 because a whole padding block is added.
        assertEquals(32, sealed.size)
        assertArrayEquals(data, Aes128Util.decrypt(sealed, key))
    }
}
