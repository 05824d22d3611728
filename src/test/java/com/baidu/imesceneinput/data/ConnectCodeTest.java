/*
 * Pins down two connection rules. One is which QR-code query strings QrCodeParser accepts, with
 * the error code it reports for each refusal and the defaults it fills in. The other is the
 * 16-byte TcpHeader, written big-endian and read back, and which headers verifyHeader() lets
 * through.
 */
package com.baidu.imesceneinput.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.util.Map;

/**
 * The rules a connection rests on: what QrCodeParser accepts from a PC's QR code, and the
 * TcpHeader in front of every session frame.
 */
public class ConnectCodeTest {

    /**
     * Returns the refusal code from the parser's exception; if the code is accepted the test
     * fails, and the -1 after fail() is never reached.
     */
    private static int errorCode(String code) {
        try {
            QrCodeParser.parseQrCode(code);
        } catch (QrCodeParser.QrCodeParserException e) {
            return e.getErrorCode();
        }
        fail("accepted " + code);
        return -1;
    }

    @Test
    public void qrCodesOfAnOldPcOrAnotherKindAreRefusedWithTheirCodes() throws Exception {
        // With id, st and lc present but pcname missing, the code is refused with 1; a missing id
        // or a missing lc gives 3 instead.
        assertEquals(1, errorCode("?id=pc-guid-1&st=12345&lc=0100007fa0f4"));
        assertEquals(3, errorCode("?st=12345&lc=0100007fa0f4&pcname=TestPC"));
        assertEquals(3, errorCode("?id=pc-guid-1&st=12345&pcname=TestPC"));

        Map<String, String> code = QrCodeParser.parseQrCode("?id=pc-guid-1&st=12345&lc=0100007fa0f4&pcname=TestPC");
        assertEquals("pc-guid-1", code.get("id"));
        assertEquals("0100007fa0f4", code.get("lc"));
        assertEquals("TestPC", code.get("pcname"));
        // An absent frompid defaults to the string "-1", and st is not needed, as the frompid=3
        // code without it shows.
        assertEquals("-1", code.get("frompid"));
        assertEquals("3", QrCodeParser.parseQrCode("?id=g&lc=0100007fa0f4&pcname=P&frompid=3").get("frompid"));
        assertEquals("0100007f", QrCodeParser.numberIpToHexString("127.0.0.1"));
        assertEquals("127.0.0.1", QrCodeParser.longToNumberIp(0x0100007fL));
    }

    @Test
    public void aHeaderReadsBackAsWrittenAndOnlyAJsonFrameHeaderPasses() {
        TcpHeader header = new TcpHeader();
        header.length = 300;
        header.magic = TcpHeader.MAGIC;
        header.type = TcpHeader.TYPE_JSON;
        header.reserved = 12345;
        byte[] bytes = header.toBytes();
        // Four big-endian ints in order: length 300 is 0x012C, giving 0,0,1,44; the magic fills
        // bytes 4 to 7; TYPE_JSON is 1; reserved 12345 is 0x3039, giving 48,57.
        assertArrayEquals(new byte[] {0, 0, 1, 44, 'C', 'T', 'P', 'P', 0, 0, 0, 1, 0, 0, 48, 57}, bytes);

        TcpHeader read = TcpHeader.buildHeader(bytes);
        assertEquals(300, read.length);
        assertEquals(12345, read.reserved);
        assertTrue(read.verifyHeader());

        // Fewer than 16 bytes cannot make a header, so buildHeader returns null instead of a
        // partial one.
        assertNull(TcpHeader.buildHeader(new byte[15]));
        bytes[4] = 'X';
        // Changing one magic byte, or a type other than JSON (2 here), still parses but fails
        // verification.
        assertFalse(TcpHeader.buildHeader(bytes).verifyHeader());
        header.type = 2;
        assertFalse(TcpHeader.buildHeader(header.toBytes()).verifyHeader());
    }
}
