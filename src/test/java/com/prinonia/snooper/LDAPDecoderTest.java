/*
 * Builds LDAPMessages with the BER encoders and checks that LDAPDecoder shows the message ID,
 * names the operation, and names its leading fields. It also checks that the rest is shown as
 * ASN.1, that a message split over reads waits for its rest, and that malformed input gives error
 * text. decodeLDAPMessage is called directly, except where buffering or the SSL fallback is
 * tested.
 */
package com.prinonia.snooper;

import static com.prinonia.asn.BerUtilities.appendToSetOrSequence;
import static com.prinonia.asn.BerUtilities.encodeApplicationSpecific;
import static com.prinonia.asn.BerUtilities.encodeContextSpecific;
import static com.prinonia.asn.BerUtilities.encodeEnumerated;
import static com.prinonia.asn.BerUtilities.encodeInteger;
import static com.prinonia.asn.BerUtilities.encodeOctetString;
import static com.prinonia.asn.BerUtilities.encodeSequence;
import static com.prinonia.snooper.TestSupport.attach;
import static com.prinonia.snooper.TestSupport.bytes;
import static com.prinonia.snooper.TestSupport.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.prinonia.ui.ErrorMessages;

import java.util.Arrays;

import org.junit.Test;

public class LDAPDecoderTest {

    /** An LDAPMessage with this ID and operation: [APPLICATION tag] holding parts. */
    static byte[] message (int id, int tag, byte[]... parts) {
        // parts needs at least one element: the first becomes the content of the constructed
        // [APPLICATION tag], and the rest are appended to it before it follows the INTEGER ID in
        // the outer SEQUENCE.
        byte[] op = encodeApplicationSpecific(parts[0], (byte) tag, true);
        for (int i = 1; i < parts.length; i++)
            op = appendToSetOrSequence(op, parts[i]);
        return appendToSetOrSequence(encodeSequence(encodeInteger(id)), op);
    }

    /**
     * A simple bind: version 3, the DN as the name, and the password as primitive context tag 0.
     */
    static final byte[] BIND = message(1, 0, encodeInteger(3), encodeOctetString("cn=admin,dc=example"),
                                       encodeContextSpecific("secret".getBytes(), (byte) 0, false));

    @Test
    public void showsEachRequestAndResponseByName () {
        LDAPDecoder decoder = new LDAPDecoder();
        TestSupport.TextSink sink = attach(decoder);

        // The first nine bytes fall short of the whole message, so the decoder shows nothing until
        // the rest arrives in the next read.
        decoder.decodeData(Arrays.copyOf(BIND, 9));
        assertEquals("", sink.toString());
        decoder.decodeData(Arrays.copyOfRange(BIND, 9, BIND.length));
        decoder.decodeData(message(2, 5, encodeEnumerated(32), encodeOctetString("dc=example"),
                                   encodeOctetString("no entry")));
        String text = sink.toString();
        assertEquals(1, count(text, "BindRequest"));
        assertTrue(text, text.contains(" : test\n  LDAPMessage, messageID = 1 : BindRequest [APPLICATION 0]\n"
                                       + "    version : 3\n    name : \"cn=admin,dc=example\"\n"));
        // the simple authentication follows as ASN.1
        assertTrue(text, text.contains("    tag : 0x80 CONTEXT[0] primitive, length = 6\n"));
        assertTrue(text, text.contains("  LDAPMessage, messageID = 2 : SearchResultDone [APPLICATION 5]\n"
                                       + "    resultCode : 32 (noSuchObject)\n    matchedDN : \"dc=example\"\n"
                                       + "    diagnosticMessage : \"no entry\"\n"));
    }

    @Test
    public void searchRequestNamesItsBaseScopeAndAliases () {
        // After base, scope and derefAliases come the size and time limits, typesOnly as BOOLEAN
        // false, a present filter on objectClass as context tag 7, and an empty attribute list.
        // Only the first three are named; the rest are shown as ASN.1.
        String text = LDAPDecoder.decodeLDAPMessage(message(3, 3, encodeOctetString("dc=example"),
                encodeEnumerated(2), encodeEnumerated(3), encodeInteger(0), encodeInteger(0),
                bytes("01 01 00"), encodeContextSpecific("objectClass".getBytes(), (byte) 7, false),
                encodeSequence(new byte[0])));
        assertTrue(text, text.startsWith("  LDAPMessage, messageID = 3 : SearchRequest [APPLICATION 3]\n"
                                         + "    baseObject : \"dc=example\"\n"
                                         + "    scope : 2 (wholeSubtree)\n"
                                         + "    derefAliases : 3 (derefAlways)\n"));
        assertTrue(text, text.contains("    tag : 0x87 CONTEXT[7] primitive, length = 11\n"));
        assertTrue(text, text.contains("    LBER_SEQUENCE, length = 0 :\n"));
    }

    @Test
    public void primitiveOperationsAndControls () {
        // DelRequest is primitive [APPLICATION 10], tag 0x4a, so its three content bytes are the
        // DN itself rather than a SEQUENCE.
        byte[] del = appendToSetOrSequence(encodeSequence(encodeInteger(4)), bytes("4a 03 63 6e 3d"));
        // The constructed context tag 0 after the operation is a controls field, shown as ASN.1
        // with a length of 9: a SEQUENCE of 2 header bytes plus a 7-byte OCTET STRING.
        del = appendToSetOrSequence(del, encodeContextSpecific(encodeSequence(encodeOctetString("1.2.3")), (byte) 0, true));
        String text = LDAPDecoder.decodeLDAPMessage(del);
        assertTrue(text, text.startsWith("  LDAPMessage, messageID = 4 : DelRequest [APPLICATION 10]\n    entry : \"cn=\"\n"));
        assertTrue(text, text.contains("  CONTEXT[0], length = 9 :\n"));
        // AbandonRequest is primitive [APPLICATION 16], tag 0x50, and its one content byte is the
        // abandoned ID, 4.
        text = LDAPDecoder.decodeLDAPMessage(bytes("30 06 02 01 05 50 01 04"));
        assertTrue(text, text.contains("AbandonRequest [APPLICATION 16]\n    abandoned messageID : 4\n"));
    }

    @Test
    public void bytesThatAreNotAnLDAPMessageGiveErrorText () {
        // Each row pairs input bytes with the error text the output must start with. For example,
        // 30 09 claims nine content bytes where five follow, 51 is a primitive [APPLICATION 17]
        // that the table lacks, and the last row's version INTEGER claims five bytes inside a
        // BindRequest of three.
        String[][] cases = {
            { "30", ErrorMessages.streamTooSmall },
            { "04 03 61 62 63", ErrorMessages.seqTagMissing },
            { "30 09 02 01 01 42 00", ErrorMessages.lengthMismatch },
            { "30 05 04 01 01 42 00", ErrorMessages.missingExpectedTag },
            { "30 05 02 01 01 04 00", ErrorMessages.missingExpectedTag },
            { "30 05 02 01 01 51 00", ErrorMessages.invalidValue + "protocolOp [APPLICATION 17]" },
            { "30 0a 02 01 01 65 05 04 00 04 00 04", ErrorMessages.missingEnumTag },
            { "30 08 02 01 01 60 03 02 05 03", ErrorMessages.lengthMismatch } };
        for (String[] c : cases)
            assertEquals(c[0], ASN1Decoder.errorPrefix + c[1],
                         LDAPDecoder.decodeLDAPMessage(bytes(c[0])).substring(0, ASN1Decoder.errorPrefix.length() + c[1].length()));
    }

    @Test
    public void sslDecoderFallsBackToLdap () {
        SSLDecoder decoder = new SSLDecoder();
        TestSupport.TextSink sink = attach(decoder);
        // The SSL decoder does not recognise the SEQUENCE's first byte 0x30 (48) as an SSL record,
        // so it hands the bytes to the LDAP decoder.
        decoder.decodeData(BIND);
        String text = sink.toString();
        assertTrue(text, text.contains("Unrecognized SSL message ( code#48)\nDecoding message as LDAP gives: \n"
                                       + "  LDAPMessage, messageID = 1 : BindRequest"));
    }
}
