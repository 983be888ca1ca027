/*
 * Checks that Oid names the attribute types used in distinguished names, keeps the dotted form for
 * an identifier without a name, and rejects an encoding whose tag is not OBJECT IDENTIFIER, then
 * runs Oid's own main self-test.
 */
package com.prinonia.asn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class OidTest {

    @Test
    public void namesDottedFormsAndBadEncodings () throws Exception {
        String[][] names = { { "CN", "2.5.4.3" }, { "C", "2.5.4.6" }, { "O", "2.5.4.10" },
                             { "OU", "2.5.4.11" }, { "L", "2.5.4.7" }, { "DC", "0.9.2342.19200300.100.1.25" } };
        for (String[] name : names) {
            // Each name is encoded and then parsed back, so both the name and the dotted form must
            // survive the round trip.
            Oid oid = new Oid(Oid.getEncodedOID(name[0]));
            assertEquals(name[0], oid.toString());
            assertEquals(name[1], oid.dottedString());
        }
        // an OID without a name keeps its dotted form; 1.2.840.113549 needs multi-byte arcs
        assertEquals("1.2.840.113549.1.1.1", new Oid(new byte[] { 6, 9, 0x2a, (byte) 0x86, 0x48,
                (byte) 0x86, (byte) 0xf7, 0x0d, 1, 1, 1 }).toString());
        try {
            new Oid(new byte[] { 2, 1, 1 });
            fail("an INTEGER is not an OID");
        } catch (IllegalArgumentException e) {
            // The message is the bare missing-tag text, with nothing after the colon.
            assertEquals("Missing expected tag : ", e.getMessage());
        }

        assertTrue(BerUtilitiesTest.selfTest(Oid.class).contains("All 5 tests passed."));
    }
}
