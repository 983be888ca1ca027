/*
 * Builds TLS and SSLv2 byte streams by hand and checks the text an SSLDecoder writes for them,
 * feeding each stream as one or more reads through TestSupport.decode. The helpers nest: join
 * concatenates arrays, sized puts a big-endian length in front, handshake adds a type byte and a
 * three-byte length, and record adds a type byte, the version bytes 3 1 and a two-byte length.
 * Several tests split a record across two reads to check that a partial record is held back and
 * reported once, only when it is whole.
 */
package com.prinonia.snooper;

import static com.prinonia.snooper.TestSupport.bytes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;

public class SSLDecoderTest {

    /**
     * Concatenates the parts in order; an empty part adds nothing, so sized(3, new byte[0]) is
     * just three zero length bytes.
     */
    static byte[] join (byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts)
            out.writeBytes(part);
        return out.toByteArray();
    }

    /** body behind a big-endian length of size bytes */
    static byte[] sized (int size, byte[] body) {
        // Byte i takes body.length shifted right by 8 * (size - 1 - i), most significant first: a
        // 300-byte body gets 01 2C with size 2 and 00 01 2C with size 3; bits above size bytes are
        // dropped.
        byte[] length = new byte[size];
        for (int i = 0; i < size; i++)
            length[i] = (byte) (body.length >> (8 * (size - 1 - i)));
        return join(length, body);
    }

    /** a TLS 1.0 record of this type */
    static byte[] record (int type, byte[]... body) {
        // The body parts are joined before sizing, so several handshakes passed here share one
        // record and one two-byte length.
        return join(new byte[] { (byte) type, 3, 1 }, sized(2, join(body)));
    }

    static byte[] handshake (int type, byte[] body) {
        // A record can carry several of these back to back, each with its own three-byte length.
        return join(new byte[] { (byte) type }, sized(3, body));
    }

    static String decode (byte[]... reads) {
        // A fresh SSLDecoder for each call, so no buffered bytes carry over from one decode to the
        // next in a test.
        return TestSupport.decode(new SSLDecoder(), reads);
    }

    @Test
    public void clientHellosOfBothVersions () {
        byte[] hello = record(0x16, handshake(1, join(bytes("03 01"), new byte[32],
                                                     bytes("00 00 04 00 04 00 0a 01 00"))));
        // The whole record is 52 bytes (5 record header, 4 handshake header, 43 body), so a
        // 20-byte first read is incomplete and nothing is written yet.
        String text = decode(Arrays.copyOf(hello, 20));
        assertEquals("", text);
        // With the rest of the bytes the record is complete; the length 0x2f (47) reported is the
        // 4 handshake header bytes plus the 43-byte body.
        text = decode(Arrays.copyOf(hello, 20), Arrays.copyOfRange(hello, 20, hello.length));
        assertTrue(text, text.contains("SSLV3_HANDSHAKE :\n  Version : 1\n  Length  : 0x2f\n  Handshake #1 :\n"
                                       + "    Handshake type : ClientHello (SSL3_MT_CLIENT_HELLO)\n"));
        assertTrue(text, text.contains("    Client proposes 2 cipher suites :\n      #1 : SSL3 RC4-MD5\n"
                                       + "      #2 : SSL3 DES-CBC3-SHA\n    Client proposes 1 compression methods\n"));

        // Decoded as an SSLv2 handshake; 0x1f (31) matches the bytes after the first two, 15 of
        // hello fields and a 16-byte challenge.
        text = decode(bytes("80 1f 01 03 00 00 06 00 00 00 10 01 00 80 07 00 c0"
                            + " 01 02 03 04 05 06 07 08 09 0a 0b 0c 0d 0e 0f 10"));
        assertTrue(text, text.contains("SSLV2_HANDSHAKE :\n  ClientHello  major-version = 3, minor-version = 0\n"
                                       + "  Client proposes 2 cipher suites :\n     #1 : SSL2 RC4-MD5\n"
                                       + "     #2 : SSL2 DES-CBC3-MD5\n"));
        assertTrue(text, text.contains("  Challenge (size 0x10) :\n"));

        // a v2 length byte of 128 or more is still the whole length
        text = decode(join(bytes("80 8b 01 03 00 00 72 00 00 00 10"), new byte[114 + 16]));
        // After 80 8b come 9 hello bytes and 130 more, 139 = 0x8b in all; the field 0x72 gives 114
        // bytes of cipher specs, and 114 / 38 is 3 bytes for each suite.
        assertTrue(text, text.contains("  Client proposes 38 cipher suites :\n"));
        assertTrue(text, text.contains("  Challenge (size 0x10) :\n"));
    }

    @Test
    public void certificatesThroughTheJdkOrOurOwnDecoder () {
        byte[] der = TestSupport.resource("/com/prinonia/asn/certificate.der");
        // The certificate is wrapped twice, once for itself and once for the chain, so the chain
        // length 436 printed is the certificate's size plus its own 3-byte prefix.
        String text = decode(record(0x16, handshake(11, sized(3, sized(3, der)))));
        assertTrue(text, text.contains("    Handshake type : Certificate (SSL3_MT_CERTIFICATE)\n"
                                       + "    Certificate chain length : 436\n      Certificate #1 :\n"));
        assertTrue(text, text.contains("Subject: CN=Test Server, O=Example, C=GB"));
        assertTrue(text, text.contains("SerialNumber: 12:34"));

        // version 6 is refused by the JDK, so our own decoder reads it
        byte[] v6 = der.clone();
        // After the byte at index 12 is set to 5 the output reads Version : 6, and the fields
        // asserted below then come from the project's own decoder.
        v6[12] = 5;
        text = decode(record(0x16, handshake(11, sized(3, sized(3, v6)))));
        assertTrue(text, text.contains("        Version : 6\n        Serial #: 4660\n"
                                       + "        Signature Algorithm : 1.2.840.10045.4.3.2\n"
                                       + "        Issuer  : C=GB, O=Example, CN=Test Server\n"));
        assertTrue(text, text.contains("          PKI algorithm : 1.2.840.10045.2.1\n"));
    }

    @Test
    public void serverAndClientFlights () {
        byte[] serverHello = handshake(2, join(bytes("03 01"), new byte[32], bytes("00 00 0a 00")));
        // The first body byte, 02, is the number of certificate types asserted below.
        byte[] request = handshake(13, join(bytes("02 01 14 00 00")));
        // Four handshakes share one record and are numbered #1 to #4; the empty type 14 body still
        // yields a ServerHelloDone entry.
        String text = decode(record(0x16, serverHello, handshake(12, new byte[8]), request, handshake(14, new byte[0])));
        assertTrue(text, text.contains("    Server chooses cipher : SSL3 DES-CBC3-SHA\n    Server chooses compression : 0\n"));
        assertTrue(text, text.contains("  Handshake #2 :\n    Handshake type : ServerKeyExchange (SSL3_MT_SERVER_KEY_EXCHANGE)\n"));
        assertTrue(text, text.contains("    Number of acceptable certificate types : 2\n"
                                       + "      #0 : RSA signing and key exchange (SSL3_CT_RSA_SIGN)\n"
                                       + "      #1 : Fortezza/DMS signing and key exchange (SSL3_CT_FORTEZZA_DMS)\n"));
        assertTrue(text, text.contains("  Handshake #4 :\n    Handshake type : ServerHelloDone (SSL3_MT_SERVER_DONE)\n"));

        // A 66-byte key exchange is reported only by its length, while the 20-byte verify body is
        // printed byte by byte as a SHA hash.
        text = decode(record(0x16, handshake(16, new byte[66]), handshake(15, new byte[20])));
        assertTrue(text, text.contains("ClientKeyExchange (SSL3_MT_CLIENT_KEY_EXCHANGE)\n    Length of data : 66 bytes\n"));
        assertTrue(text, text.contains("CertificateVerify (SSL3_MT_CERTIFICATE_VERIFY)\n    SHA hash : 00 00 "));
    }

    @Test
    public void alertChangeCipherSpecAndApplicationData () {
        // One read holds two records, an alert with level 2 and description 0x28 (40), then a
        // one-byte change cipher spec, followed by a 32-byte application data record shown as
        // Length 0x20.
        String text = decode(join(bytes("15 03 01 00 02 02 28 14 03 01 00 01 01"), record(0x17, new byte[32])));
        assertTrue(text, text.contains("SSLV3_ALERT :\n  Version : 3\n  Level   : 2 (fatal)\n"
                                       + "  Desc.   : Sending party could not negotiate acceptable security\n"
                                       + "             (SSL3_AD_HANDSHAKE_FAILURE [40])\n"));
        assertTrue(text, text.contains("SSLV3 Change Cipher Spec :\n  Version : 3\n  CCS     : 1\n"));
        assertTrue(text, text.contains("SSLV3_Application data :\n  Version : 1\n  Length  : 0x20\n"));

        // an encrypted alert that arrives in two reads is one record
        byte[] alert = record(0x15, new byte[26]);
        text = decode(Arrays.copyOf(alert, 10), Arrays.copyOfRange(alert, 10, alert.length));
        assertEquals(text, 1, TestSupport.count(text, "  ---contents of alert appear to be encrypted\n"));
        assertFalse(text, text.contains("Unrecognized SSL message"));
    }

    @Test
    public void unknownRecordsFallBackToAsn1ThenHex () {
        // The first byte 0x30 is 48, the code reported; the five bytes parse as an ASN.1 sequence
        // of length 3, so that decoding is shown.
        String text = decode(bytes("30 03 02 01 05"));
        assertTrue(text, text.contains("Unrecognized SSL message ( code#48)\nDecoding message as ASN.1 gives : \n"
                                       + "    LBER_SEQUENCE, length = 3 :\n"));
        text = decode("GET /".getBytes());
        // G is 0x47 (71); where no ASN.1 decoding is shown, the bytes fall back to a hex dump.
        assertTrue(text, text.contains("Unrecognized SSL message ( code#71)\nMessage contents : \n"));
        assertTrue(text, text.contains("0000 : 47  45  54  20  2F  "));

        // the unknown bytes are shown once, and a later record is decoded
        text = decode("GET /".getBytes(), bytes("15 03 01 00 02 01 00"));
        assertEquals(text, 1, TestSupport.count(text, "Unrecognized SSL message"));
        assertTrue(text, text.contains("SSLV3_ALERT :\n"));
    }
}
