/*
 * Wraps TPDUs in TPKT headers and checks the RFC1006 decoder's text for several cases: a class 0
 * connection request with its parameters, data TPDUs carrying session SPDUs whose user data is
 * shown as ASN.1, user data split over two data TPDUs and two reads, and packets with bad lengths
 * or types. decode turns each string into one read for TestSupport.decode, and the last test runs
 * TPDU's self-test with logging at INFO.
 */
package com.prinonia.snooper;

import static com.prinonia.snooper.TestSupport.bytes;
import static com.prinonia.snooper.TestSupport.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.prinonia.asn.BerUtilitiesTest;
import com.prinonia.util.PrinoniaLogHandler;

import java.util.logging.Level;

import org.junit.Test;

public class RFC1006DecoderTest {

    /** the TPDU in a TPKT */
    static String tpkt (String tpdu) {
        // The TPKT length counts its own four header bytes, so a 3-byte TPDU gives 7. The length
        // is written high byte then low byte, after version 3 and a zero byte.
        int length = bytes(tpdu).length + 4;
        return String.format("03 00 %02x %02x %s ", length >> 8, length & 0xff, tpdu);
    }

    static String decode (String... reads) {
        byte[][] data = new byte[reads.length][];
        for (int i = 0; i < reads.length; i++)
            data[i] = bytes(reads[i]);
        return TestSupport.decode(new RFC1006Decoder(), data);
    }

    @Test
    public void connectionRequestWithItsParameters () {
        // A CR with length indicator 0x11, references 0 and 1, class 0, and three parameters: the
        // calling and called TSAP IDs and a TPDU size code of 0x0a, which is shown as 1024.
        String text = decode(tpkt("11 e0 00 00 00 01 00 c1 02 41 42 c2 02 43 44 c0 01 0a"));
        assertTrue(text, text.contains("  Connection Request (CR) X.224 §13.3 TPDU :\n    DST-REF      = 0x0\n"
                                       + "    SRC-REF      = 0x1\n    CLASS        = 0\n"));
        assertTrue(text, text.contains("      parameter #0 : ID of calling TSAP = \"AB\"\n"
                                       + "      parameter #1 : ID of called TSAP = \"CD\"\n"
                                       + "      parameter #2 : proposed max TPDU size = 1024\n"));
        assertTrue(text, text.contains("  This type of TPDU contains no SPDUs in class 0\n"));
    }

    @Test
    public void dataTpduSpdusWithAsn1UserData () {
        // a GT and a DT SPDU, then a Connect with its parameters in a second TPKT of the same read
        String text = decode(tpkt("02 f0 80 01 00 01 00 30 03 02 01 07")
                             + tpkt("02 f0 80 0d 13 05 06 13 01 00 16 01 02 14 02 00 02 c1 05 30 03 02 01 09"));
        assertTrue(text, text.contains("    Is EOT       = true\n"));
        assertTrue(text, text.contains("    SPDU #0 is a Give Tokens (GT) X.225 §8.3.16 \n"));
        assertTrue(text, text.contains("    SPDU #1 is a Data Transfer (DT) X.225 §8.3.11\n      No SPDU parameters present\n"
                                       + "      5 (0x5) bytes of user info\n      Decoding user info as ASN.1 :\n"
                                       + "        LBER_SEQUENCE, length = 3 :\n"));
        assertTrue(text, text.contains("value = 7\n"));
        assertTrue(text, text.contains("    SPDU #0 is a Connect (CN) X.225 §8.3.1\n"));
        assertTrue(text, text.contains("Connect/Accept item   PI #1 : Version proposed : 0x2\n"));
        assertTrue(text, text.contains("        5 (0x5) bytes of user data\n        ASN.1 dump of user data follows :\n"));
        assertTrue(text, text.contains("value = 9\n"));
        // the Connect carries no user info, so the DT's is not shown again
        assertEquals(1, count(text, "value = 7"));

        // a Typed Data SPDU is the only SPDU of its TSDU
        text = decode(tpkt("02 f0 80 21 00 30 03 02 01 07"));
        assertTrue(text, text.contains("    SPDU #0 is a Typed Data (TD) X.225 §8.3.13\n"));
        assertFalse(text, text.contains("could not be decoded"));
    }

    @Test
    public void userDataSplitOverTwoDataTpdusAndTwoReads () {
        // This DT has 0x00 where the second has 0x80, so its TSDU is not ended. Its five bytes of
        // user info fall short of the eight the SEQUENCE needs, and the second TPDU adds the last
        // three.
        String first = tpkt("02 f0 00 01 00 01 00 30 06 02 01 07");
        String second = tpkt("02 f0 80 02 01 08");
        // second.substring(0, 9) is "03 00 00 ", so the second TPKT's header is itself cut between
        // the two reads.
        String text = decode(first + second.substring(0, 9), second.substring(9));
        assertTrue(text, text.contains("    Is EOT       = false\n"));
        assertTrue(text, text.contains("      -- continuation TPDU with 3 (0x3) bytes\n      Decoding user info as ASN.1 :\n"
                                       + "        LBER_SEQUENCE, length = 6 :\n"));
        assertTrue(text, text.contains("value = 7\n") && text.contains("value = 8\n"));
    }

    @Test
    public void badPacketsAreReported () {
        // A TPKT length of 2 is shorter than the four-byte header it belongs to.
        assertTrue(decode("03 00 00 02 " + tpkt("02 f0 80")).contains("  Invalid TPKT packet length : 2\n"));
        // The first packet has a TPDU type not allowed in class 0. The second is a CR with one
        // user data byte after its six-byte header, which class 0 forbids.
        String text = decode(tpkt("02 77 80") + tpkt("06 e0 00 00 00 01 00 01"));
        assertTrue(text, text.contains("*** Violation of X.224 §13 : Invalid TPDU type for class 0 ***"));
        assertTrue(text, text.contains("*** Violation of X.224 §13.3.5 : No user data permitted for class 0 CR ***"));
        // a TPDU header longer than its packet, then a packet that decodes
        text = decode(tpkt("0e e0 00 00 00 01 00") + tpkt("02 f0 80"));
        assertTrue(text, text.contains("  java.lang.ArrayIndexOutOfBoundsException: length too big\n"));
        assertTrue(text, text.contains("  Data (DT) X.224 §13.7 TPDU :\n"));

        // an SPDU longer than its TSDU, after one that decodes
        text = decode(tpkt("02 f0 80 01 00 0d 09 05 06"));
        assertTrue(text, text.contains("    SPDU #0 is a Give Tokens (GT) X.225 §8.3.16 \n"));
        assertTrue(text, text.contains("    SPDU #1 could not be decoded : "));
        assertTrue(text, text.contains("    -- dump of TSDU follows :\n"));

        // user data whose ASN.1 length runs one byte past the parameter
        text = decode(tpkt("02 f0 80 0d 07 c1 05 30 04 02 01 09"));
        assertTrue(text, text.contains("*** INVALID ASN.1 : length field overrun ***"));
    }

    @Test
    public void tpduMainLogsWhyItRefusesABadTpdu () throws Exception {
        // The logger level is global, so it is saved here and restored in finally. INFO lets the
        // refusal be logged into the output that selfTest captures.
        Level level = PrinoniaLogHandler.getLogger().getLevel();
        String out;
        try {
            PrinoniaLogHandler.getLogger().setLevel(Level.INFO);
            out = BerUtilitiesTest.selfTest(TPDU.class);
        } finally {
            PrinoniaLogHandler.getLogger().setLevel(level);
        }
        assertTrue(out, out.contains(
                "failed to create TPDU : *** Violation of X.224 §13 : Invalid TPDU type for class 0 ***"));
    }
}
