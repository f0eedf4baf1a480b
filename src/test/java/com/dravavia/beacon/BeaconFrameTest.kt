/*
 * Checks beacon advertising frames in both directions. Discovery commands are packed into 16-bit
 * service UUIDs, and the top 32 bits of each UUID are read back. Device replies are built as raw
 * advertisement records, parsed by GNBeaconHelper under each known company id, and then decoded by
 * the discovery protocol's parseReceiver. A configuration resource is sealed with CCM, split
 * across two frames, and checked to come back whole and to fail on a changed byte.
 */
package com.dravavia.beacon

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.os.ParcelUuid
import cn.com.dravavia.utils.ArrayTool
import cn.com.dravavia.utils.CipherHelper
import cn.com.dravavia.utils.NumberHelper
import com.dravavia.beacon.bean.ConfigResourceBean
import com.dravavia.beacon.protocol.ConfigResources1
import com.dravavia.beacon.protocol.ConfigResources2
import com.dravavia.beacon.protocol.DiscoveryProtocolWithDevice
import com.dravavia.beacon.protocol.DiscoveryProtocolWithPID
import com.dravavia.beacon.protocol.GNBeaconCmd
import com.dravavia.beacon.utils.GNBeaconHelper
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BeaconFrameTest {

    /**
     * A 16-bit UUID sits in the top 32 bits of the base UUID, so shifting right by 32 gives it
     * back, e.g. 0xBC11 from the first service UUID.
     */
    private fun short(uuid: ParcelUuid) = (uuid.uuid.mostSignificantBits ushr 32).toInt()

    @Test
    fun discoveryFrameGoesOutAsServiceUuidsWithAFreshTid() {
        val uuids = DiscoveryProtocolWithDevice("A1B2C3D4E5F6", 0, 9).advertisingData.serviceUuids
        // 0x11 0xBC, command 2 with the tid, degree 9 with duration 10000's low nibble, the dn's last two bytes low first
        assertEquals(3, uuids.size)
        assertEquals(0xBC11, short(uuids[0]))
        assertEquals(0x90, short(uuids[1]) shr 8)
        assertEquals(0x2, (short(uuids[1]) shr 4) and 0xF)
        assertEquals(0xE5F6, short(uuids[2]))
        // The pid 0x1234 goes out low byte first, so the third UUID reads 0x3412.
        val next = DiscoveryProtocolWithPID("4660", 0x1234, 0, 9).advertisingData.serviceUuids
        assertEquals(0x3412, short(next[2]))
        // Two frames built in a row must differ in the tid nibble at the bottom of the second
        // UUID.
        assertNotEquals(short(uuids[1]) and 0xF, short(next[1]) and 0xF)
    }

    private fun reply(cid: Int, payload: ByteArray): ScanResult {
        // The record holds a flags AD (length 2, type 1, value 6) and then a manufacturer AD (type
        // 0xFF) whose length counts the type byte, the two company-id bytes (low byte first) and
        // the payload.
        val record = byteArrayOf(2, 1, 6, (payload.size + 3).toByte(), 0xFF.toByte(), cid.toByte(), (cid shr 8).toByte()) + payload
        return ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("A1:B2:C3:D4:E5:F6"),
            ScanRecord.parseFromBytes(record), -50, 0)
    }

    @Test
    fun devicesInfoReplyIsReadUnderEachCidOnly() {
        // The payload has the command byte 0xA3, the MAC reversed, the pid 0x1234 low byte first,
        // and later 0x22 0x11, which is read back as random "1122".
        val payload = byteArrayOf(0xA3.toByte()) + NumberHelper.hex2ByteArray("A1B2C3D4E5F6").reversedArray() +
                byteArrayOf(0x34, 0x12, 0, 0, 2) + ByteArray(8) { it.toByte() } + byteArrayOf(0x22, 0x11, 5, 0)
        for (cid in GNBeaconHelper.CID) {
            val result = GNBeaconHelper.parseFromBytes(reply(cid, payload))!!
            assertEquals(GNBeaconCmd.DEVICES_INFO, result.attrType)
            val info = DiscoveryProtocolWithDevice("A1B2C3D4E5F6", 0, 9).parseReceiver(result).second!!
            assertEquals("A1B2C3D4E5F6", info.getString("mac"))
            assertEquals(0x1234, info.getInt("pid"))
            assertEquals("1122", info.getString("random"))
            assertEquals(1, info.getInt("isReset"))
        }
        // The company id 0x004C is not in CID: the record still parses, but isBullBeacon is false
        // and parseReceiver gives null data.
        val foreign = GNBeaconHelper.parseFromBytes(reply(0x004C, payload))!!
        assertEquals(false, foreign.isBullBeacon)
        assertNull(DiscoveryProtocolWithDevice("A1B2C3D4E5F6", 0, 9).parseReceiver(foreign).second)
    }

    @Test
    fun configResourceHalvesCarryTheCcmSealedResource() {
        val bean = ConfigResourceBean("00112233445566778899AABBCCDDEEFF", "FFEEDDCCBBAA99887766554433221100", 5, 0, 0,
            "", "A1B2C3D4", "0A0B0C0D")
        val plain = bean.getResource()
        // The plain resource is 42 bytes; after sealing with a 4-byte MIC it becomes 46 bytes,
        // split into value 0..42 and MIC 42..46.
        assertEquals(42, plain.size)
        // The 16-byte key is the 4 given bytes followed by 12 zeros; the 13-byte nonce is the
        // reversed 6-byte MAC followed by 7 zeros.
        val key = NumberHelper.hexToByteArray("0A0B0C0D") + ByteArray(12)
        val nonce = NumberHelper.hex2ByteArray("A1B2C3D4E5F6").reversedArray() + ByteArray(7)
        val sealed = CipherHelper.CCM.encrypt(key, nonce, plain, 4)
        val value = ArrayTool.subArray(sealed, 0, 42)
        val mic = ArrayTool.subArray(sealed, 42, 46)
        val one = ConfigResources1("A1B2C3D4E5F6", value, mic).payload
        val two = ConfigResources2("A1B2C3D4E5F6", value, mic).payload
        // Bytes 0..21 of each payload are the two halves of the value, and bytes 21..23 of each
        // are the two halves of the MIC; 21+21+2+2 gives back the 46 sealed bytes.
        val joined = one.copyOfRange(0, 21) + two.copyOfRange(0, 21) + one.copyOfRange(21, 23) + two.copyOfRange(21, 23)
        assertArrayEquals(plain, CipherHelper.CCM.decrypt(key, nonce, joined, 4))
        joined[0] = (joined[0] + 1).toByte()
        // One changed byte makes decrypt return an empty array instead of throwing.
        assertTrue(CipherHelper.CCM.decrypt(key, nonce, joined, 4).isEmpty())
    }
}
