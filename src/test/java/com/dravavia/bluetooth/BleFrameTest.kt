package com.dravavia.bluetooth

import com.dravavia.bluetooth.utils.BleMessageFactory
import com.dravavia.bluetooth.utils.TLVHelper
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import com.dravavia.protocol.bleconfig.TLV as ConfigTlv

/**
 * The frames the app sends (BleMessageFactory) and the TLV bodies it builds and reads.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class BleFrameTest {

    @Test
    fun frameHeaderCarriesIdEncryptFlagCmdAndLength() {
        val frame = BleMessageFactory().msgId(3).cmd(0x0d).encrypt().payload(byteArrayOf(1, 2, 3, 4)).build()
        assertArrayEquals(byteArrayOf(0x13, 0x0d, 0x00, 0x04, 1, 2, 3, 4), frame)

        // The length byte saturates at 0xFF; the payload is still sent whole.
        val long = BleMessageFactory().msgId(1).cmd(0x10).payload(ByteArray(300)).build()
        assertEquals(0xFF.toByte(), long[3])
        assertEquals(304, long.size)
    }

    @Test
    fun generatedIdsContinueFromAGivenIdAndWrapFrom15To1() {
        BleMessageFactory().msgId(14).cmd(1).payload(byteArrayOf()).build()
        val ids = (0 until 3).map { BleMessageFactory().cmd(1).payload(byteArrayOf()).build()[0] }
        assertEquals(listOf<Byte>(15, 1, 2), ids)
    }

    @Test
    fun tlvBuiltByTheHelperParsesBackAndNestedTypesAreFollowed() {
        val inner = cn.com.dravavia.utils.TLVHelper.get(0x02.toByte(), byteArrayOf(7, 8))
        val outer = cn.com.dravavia.utils.TLVHelper.get(0x01.toByte(), inner)
        val bytes = outer + cn.com.dravavia.utils.TLVHelper.get(0x03.toByte(), byteArrayOf(9))

        val map = TLVHelper.parseTlv(bytes)
        assertEquals(listOf<Byte>(1, 3), map.keys.toList())
        assertArrayEquals(byteArrayOf(7, 8), TLVHelper.getValueByType(bytes, byteArrayOf(1, 2)))
        assertNull(TLVHelper.getValueByType(bytes, byteArrayOf(1, 3)))
    }

    @Test
    fun tlvLengthIsUnsignedAndAShortValueIsCut() {
        val value = ByteArray(200) { it.toByte() }
        val tlv = ConfigTlv(byteArrayOf(0x06, 200.toByte()) + value)
        assertEquals(200, tlv.length)
        assertArrayEquals(value, tlv.value)

        // Declared 4 bytes, only 2 present: the parser keeps what is there and stops.
        val cut = TLVHelper.parseTlv(byteArrayOf(0x05, 0x04, 1, 2))
        assertArrayEquals(byteArrayOf(1, 2), cut.getValue(0x05).value)
    }
}
