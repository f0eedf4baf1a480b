/*
 * Feeds ProtocolLayer frames shaped as the device sends them and checks what reaches a registered
 * ConnectCallback, and which packet indexes its writes carry. setUp starts GnBle and then sets the
 * private bleKey and random fields by reflection, so encrypted() and the layer use the same AES
 * key and IV. The write test also replaces the queue's GATT proxy with a recorder. In the third
 * header byte, the tests use the high nibble as the index of the last packet and the low nibble as
 * this packet's index.
 */
package com.dravavia.bluetooth

import android.os.Looper
import com.dravavia.bluetooth.callback.ConnectCallback
import com.dravavia.bluetooth.data.BasePackage
import com.dravavia.bluetooth.data.ConnectDevice
import com.dravavia.bluetooth.data.ConnectStatus
import com.dravavia.bluetooth.manager.ProtocolLayer
import com.dravavia.bluetooth.proxy.GattProxy
import com.dravavia.mggo.MainApplication
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * What ProtocolLayer makes of the frames the device notifies: AES-CBC bodies (key from the cloud,
 * IV the random) with their padding stripped, and packets joined by their index nibbles.
 */
@RunWith(RobolectricTestRunner::class)
class ProtocolLayerPacketTest {

    /**
     * The AES-128 key as 32 hex characters; random's 16 characters, taken as raw bytes, are the
     * CBC IV.
     */
    private val key = "00112233445566778899AABBCCDDEEFF"
    private val random = "0123456789abcdef"
    private val received = mutableListOf<ByteArray?>()
    private lateinit var layer: ProtocolLayer

    @Before
    fun setUp() {
        GnBle.init(RuntimeEnvironment.getApplication() as MainApplication,
            GnBle.BleOption(true, false, 0, false, 1000L, 1000L, "ble", "ble"))
        layer = ProtocolLayer(ConnectDevice("AABBCCDDEEFF", "test", pid = 1))
        for ((name, value) in listOf("bleKey" to key, "random" to random)) {
            // Field names must match the private fields exactly, or getDeclaredField throws.
            ProtocolLayer::class.java.getDeclaredField(name).apply { isAccessible = true }.set(layer, value)
        }
        layer.addCallback("test", object : ConnectCallback {
            override fun onConnected() {}
            override fun onDisconnect() {}
            override fun onConnectError(status: ConnectStatus) {}
            override fun onReceiverData(uuid: UUID, data: ByteArray?) {
                received.add(data)
            }
        })
    }

    /** AES-CBC of the body after padding it with n bytes of value n, as the device sends it. */
    private fun encrypted(header: ByteArray, body: ByteArray): ByteArray {
        // n runs from 1 to 16: a 20-byte body gets 12 bytes of value 12 (32 in all), and a 16-byte
        // body gets a whole extra block of 16s.
        val n = 16 - body.size % 16
        val cipher = Cipher.getInstance("AES/CBC/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(hex(key), "AES"), IvParameterSpec(random.toByteArray()))
        // Only the body is encrypted; the 4-byte header goes in clear.
        return header + cipher.doFinal(body + ByteArray(n) { n.toByte() })
    }

    /**
     * Reads each pair of hex digits as one byte; an odd trailing character is dropped.
     */
    private fun hex(s: String) = ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

    @Test
    fun encryptedFrameIsDecryptedAndItsPaddingStripped() {
        val body = ByteArray(20) { it.toByte() }
        layer.onReceiverData(UUID.randomUUID(), encrypted(byteArrayOf(0x13, 0x0e, 0x00, 20), body))
        // One callback receives the header unchanged, followed by the 20 bytes with the padding
        // removed.
        assertArrayEquals(byteArrayOf(0x13, 0x0e, 0x00, 20) + body, received.single())
    }

    @Test
    fun encryptedPacketsAreJoinedInIndexOrderUnderTheLastHeader() {
        val first = ByteArray(16) { 1 }
        val second = byteArrayOf(2, 2, 2)
        layer.onReceiverData(UUID.randomUUID(), encrypted(byteArrayOf(0x14, 0x0e, 0x10, 16), first))
        // The first of two packets (0x10: last index 1, index 0) yields one callback with null
        // data.
        assertNull(received.single())
        layer.onReceiverData(UUID.randomUUID(), encrypted(byteArrayOf(0x14, 0x0e, 0x11, 3), second))
        // The second callback carries the last packet's header, followed by both bodies in index
        // order.
        assertArrayEquals(byteArrayOf(0x14, 0x0e, 0x11, 3) + first + second, received[1])
    }

    @Test
    fun aChangedCommandDropsTheMessageAndAMissingPacketIsAwaited() {
        // Packet 0 of two for command 0x01 is held, so first is false.
        assertEquals(false, layer.packing(byteArrayOf(0x05, 0x01, 0x20, 1, 9)).first)
        // Packet 1 arrives under command 0x02, which gives (true, null): no joined message is
        // produced.
        assertEquals(Pair(true, null), layer.packing(byteArrayOf(0x05, 0x02, 0x21, 1, 9)))

        // Packets 0 and 2 of three: the message waits for packet 1.
        layer.packing(byteArrayOf(0x06, 0x01, 0x20, 1, 7))
        // With index 1 missing, packet 2 of 0x2_ leaves the message waiting: (false, null).
        assertEquals(Pair(false, null), layer.packing(byteArrayOf(0x06, 0x01, 0x22, 1, 7)))
    }

    @Test
    fun encryptedWriteOfWholePacketsAnnouncesEveryPacketItSends() {
        val sent = mutableListOf<ByteArray>()
        val queue = ProtocolLayer::class.java.getDeclaredField("nextLayer").apply { isAccessible = true }.get(layer)
        // Sets the Kotlin lazy delegate's backing field to an already-computed lazy, so every
        // packet goes to doAction and is recorded instead of reaching GATT.
        queue.javaClass.getDeclaredField("proxy\$delegate").apply { isAccessible = true }.set(queue, lazyOf(object : GattProxy {
            override fun isConnected() = true
            override fun connect() {}
            override fun disconnected() {}
            override fun close() {}
            override fun doAction(message: BasePackage) = sent.add(message.data)
        }))
        // With packets of 16, each carries at most 15 payload bytes, as the comment below traces.
        ProtocolLayer::class.java.getDeclaredField("payloadSize").apply { isAccessible = true }.set(layer, 16)

        // 48 payload bytes at 16-byte packets: three packets of 15 (one byte left for the padding) and one of 3.
        layer.write(byteArrayOf(0x13, 0x0d, 0x00, 48) + ByteArray(48) { it.toByte() })
        val end = System.currentTimeMillis() + 5000
        // Sending happens off the test thread, so the looper is pumped until four packets arrive
        // or 5 s pass.
        while (sent.size < 4 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // Last index 3 with indexes 0 to 3 gives 0x30 to 0x33 in the third byte.
        assertEquals(listOf(0x30, 0x31, 0x32, 0x33), sent.map { it[2].toInt() and 0xFF })
    }
}
