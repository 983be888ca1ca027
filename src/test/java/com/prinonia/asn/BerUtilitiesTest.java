/*
 * Checks the BER helpers by building a SEQUENCE of an INTEGER and a 300-byte OCTET STRING, reading
 * each part back, rebuilding the message from a stream, and running the class's own main
 * self-test. selfTest captures standard output while it calls a class's static main by reflection,
 * and the other test classes reuse it for their own self-tests.
 */
package com.prinonia.asn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.PrintStream;

import org.junit.Test;

public class BerUtilitiesTest {

    /** what the class's main prints to standard output */
    public static String selfTest (Class<?> c) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // System.out is swapped only for this call and put back in finally, so output still goes
        // to the console even when main throws.
        try {
            System.setOut(new PrintStream(out, true));
            // The (Object) cast passes the empty array as main's single argument rather than as
            // the varargs array of arguments.
            c.getMethod("main", String[].class).invoke(null, (Object) new String[0]);
        } finally {
            System.setOut(stdout);
        }
        return out.toString();
    }

    @Test
    public void encodeAndDecodeRoundTrip () throws Exception {
        String text = "x".repeat(300);
        byte[] seq = BerUtilities.encodeSequence(BerUtilities.encodeInteger(-129));
        seq = BerUtilities.appendToSetOrSequence(seq, BerUtilities.encodeOctetString(text));
        // 300 bytes need a two-byte long-form length
        assertArrayEquals(new byte[] { 0x30, (byte) 0x82, 0x01, 0x34, 0x02, 0x02, (byte) 0xff, 0x7f }, java.util.Arrays.copyOf(seq, 8));
        // getComponentLength counts the tag, the length bytes and the content. For the outer
        // SEQUENCE that is the whole array: 4 header bytes plus 0x134 = 308 content bytes gives
        // 312.
        assertEquals(seq.length, BerUtilities.getComponentLength(seq, 0));
        assertEquals(2, BerUtilities.getMemberCount(seq, 0));
        int first = BerUtilities.dataOffset(seq, 0);
        assertEquals(-129, BerUtilities.getInteger(seq, first));
        int second = BerUtilities.tagOffset(seq, BerUtilities.LBER_OCTETSTRING, first);
        assertEquals(text, BerUtilities.getString(seq, second));
        assertArrayEquals(seq, BerUtilities.getNextMessage(new ByteArrayInputStream(seq)));
        // a socket may hand over the tag and length bytes one read at a time
        assertArrayEquals(seq, BerUtilities.getNextMessage(new FilterInputStream(new ByteArrayInputStream(seq)) {
            public int read (byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 1));
            }
        }));
        // A length byte of 0x85 calls for five length bytes, and getComponentLength reports this
        // as -1 instead of a length.
        assertEquals(-1, BerUtilities.getComponentLength(new byte[] { 0x30, (byte) 0x85, 1, 2, 3, 4, 5 }, 0));

        assertTrue(selfTest(BerUtilities.class).contains("All 9 tests passed."));
    }
}
