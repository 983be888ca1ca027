/*
 * Feeds bytes to ASN1Decoder in pieces through a text sink. Checks that each complete BER message
 * is shown exactly once, whether it spans reads or shares a read with other messages, and that bad
 * or overrunning lengths give error text without blocking later messages.
 */
package com.prinonia.snooper;

import static com.prinonia.snooper.TestSupport.attach;
import static com.prinonia.snooper.TestSupport.bytes;
import static com.prinonia.snooper.TestSupport.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ASN1DecoderTest {

    /**
     * A SEQUENCE with eight content bytes holding INTEGER 5 and OCTET STRING "abc", ten bytes in
     * all.
     */
    private static final String MESSAGE = "30 08 02 01 05 04 03 61 62 63";

    @Test
    public void showsEachWholeMessageOnceAcrossAndWithinReads () {
        ASN1Decoder decoder = new ASN1Decoder();
        TestSupport.TextSink sink = attach(decoder);

        // Only the SEQUENCE header and part of the INTEGER arrive here, so nothing is shown until
        // the second read completes the ten bytes.
        decoder.decodeData(bytes("30 08 02 01"));
        assertEquals("", sink.toString());
        decoder.decodeData(bytes("05 04 03 61 62 63"));
        String text = sink.toString();
        assertTrue(text, text.contains(" : test\n  LBER_SEQUENCE, length = 8 :\n"));
        assertTrue(text, text.contains("   tag : 0x02 (LBER_INTEGER), length = 1\n   value = 5\n"));
        assertTrue(text, text.contains("   value = \"abc\"\n"));

        // Two whole messages and the first byte of a third add two SEQUENCE lines, making three
        // with the earlier one.
        decoder.decodeData(bytes(MESSAGE + " " + MESSAGE + " 30"));
        assertEquals(3, count(sink.toString(), "LBER_SEQUENCE"));
        // the trailing byte waits for the rest of its message
        decoder.decodeData(bytes("03 02 01 07"));
        assertTrue(sink.toString().contains("value = 7"));
    }

    @Test(timeout = 10000)
    public void badLengthsAreReported () {
        ASN1Decoder decoder = new ASN1Decoder();
        TestSupport.TextSink sink = attach(decoder);

        decoder.decodeData(bytes("30 85 01 02 03 04 05"));
        assertTrue(sink.toString(), sink.toString().contains(
                "*** Invalid length field at start of ASN.1 message Message discarded. ***"));
        // the bad bytes were dropped, so the next message decodes on its own
        sink.text.setLength(0);
        decoder.decodeData(bytes(MESSAGE));
        assertEquals(1, count(sink.toString(), "LBER_SEQUENCE, length = 8"));

        // a child whose length can't be read ends its parent's children
        sink.text.setLength(0);
        // The outer SEQUENCE holds an empty OCTET STRING and then a child whose long-form length
        // cannot be read, and exactly one index error line is expected.
        decoder.decodeData(bytes("30 06 04 00 85 85 00 00"));
        assertEquals(1, count(sink.toString(), "Error : Index out of bounds, probable invalid length field"));

        // a constructed length that runs past its parent
        String overrun = ASN1Decoder.decodeTLV(bytes("30 05 02 01 05"), 0, 4, 2);
        assertTrue(overrun, overrun.startsWith(ASN1Decoder.errorPrefix));
        assertTrue(overrun, overrun.contains("*** INVALID ASN.1 : length field overrun ***"));
    }
}
