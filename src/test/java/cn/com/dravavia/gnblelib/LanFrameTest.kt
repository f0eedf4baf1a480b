package cn.com.dravavia.gnblelib

import cn.com.dravavia.gnblelib.basic.blelan.model.PDUModel
import cn.com.dravavia.gnblelib.basic.blelan.model.TslCache
import cn.com.dravavia.gnblelib.utils.CRC16
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The LAN gateway's PDU rules: [SDK type + MAC length] MAC, L, [CDM + data type], model, value; model codes of TSL identifiers. */
@RunWith(RobolectricTestRunner::class)
class LanFrameTest {

    private fun pdu(mac: String?, cdm: String, type: String, value: String) = PDUModel().apply {
        setmSdkType(1); setmMac(mac); setmCDM(cdm); setmDataTYpe(type); setmModel("1000"); setmValue(value)
    }.pduEcode

    @Test
    fun pduCarriesSdkTypeMacLengthAndTypeByte() {
        assertEquals("16C01AB0000001" + "04C5100001", pdu("C01AB0000001", "11", TslCache.getEType("bool"), "01"))
        assertEquals("0781100000000050", pdu(null, "10", TslCache.getEType("int"), "00000050"))
        // Blank CDM and data type (as clearAllDevice sets them) make a zero type byte instead of throwing.
        assertEquals("100400100000", pdu("", "", "", "00"))
        assertEquals("int", TslCache.getDType(TslCache.getEType("int")))
        assertNull(TslCache.getDType("000000"))
    }

    @Test
    fun modelCodeIsTheCcittCrcLowByteFirst() {
        assertEquals("B129", CRC16.getCalcCrc("123456789".toByteArray()))
    }
}
