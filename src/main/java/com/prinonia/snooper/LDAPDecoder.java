package com.prinonia.snooper;

import com.prinonia.asn.BerUtilities;
import com.prinonia.ui.ErrorMessages;

/*****
 * The LDAPDecoder class collects incoming data until a complete BER-encoded
 * LDAPMessage (RFC 4511 4.1.1) is available, and then displays its message ID,
 * its operation and result by name, the DN it names, and the rest as ASN.1.
 *
 *****/

public class LDAPDecoder extends ASN1Decoder {

    private static final String moduleVersion = "1.0";

    /** Each row is {APPLICATION tag number, protocolOp name}, RFC 4511 4.2 to 4.13 */
    public static final String[][] operations = {
        { "0", "BindRequest" },          { "1", "BindResponse" },
        { "2", "UnbindRequest" },        { "3", "SearchRequest" },
        { "4", "SearchResultEntry" },    { "5", "SearchResultDone" },
        { "6", "ModifyRequest" },        { "7", "ModifyResponse" },
        { "8", "AddRequest" },           { "9", "AddResponse" },
        { "10", "DelRequest" },          { "11", "DelResponse" },
        { "12", "ModifyDNRequest" },     { "13", "ModifyDNResponse" },
        { "14", "CompareRequest" },      { "15", "CompareResponse" },
        { "16", "AbandonRequest" },      { "19", "SearchResultReference" },
        { "23", "ExtendedRequest" },     { "24", "ExtendedResponse" },
        { "25", "IntermediateResponse" } };

    /** Each row is {resultCode, name}, RFC 4511 4.1.9 */
    public static final String[][] resultCodes = {
        { "0", "success" },                       { "1", "operationsError" },
        { "2", "protocolError" },                 { "3", "timeLimitExceeded" },
        { "4", "sizeLimitExceeded" },             { "5", "compareFalse" },
        { "6", "compareTrue" },                   { "7", "authMethodNotSupported" },
        { "8", "strongerAuthRequired" },          { "10", "referral" },
        { "11", "adminLimitExceeded" },           { "12", "unavailableCriticalExtension" },
        { "13", "confidentialityRequired" },      { "14", "saslBindInProgress" },
        { "16", "noSuchAttribute" },              { "17", "undefinedAttributeType" },
        { "18", "inappropriateMatching" },        { "19", "constraintViolation" },
        { "20", "attributeOrValueExists" },       { "21", "invalidAttributeSyntax" },
        { "32", "noSuchObject" },                 { "33", "aliasProblem" },
        { "34", "invalidDNSyntax" },              { "36", "aliasDereferencingProblem" },
        { "48", "inappropriateAuthentication" },  { "49", "invalidCredentials" },
        { "50", "insufficientAccessRights" },     { "51", "busy" },
        { "52", "unavailable" },                  { "53", "unwillingToPerform" },
        { "54", "loopDetect" },                   { "64", "namingViolation" },
        { "65", "objectClassViolation" },         { "66", "notAllowedOnNonLeaf" },
        { "67", "notAllowedOnRDN" },              { "68", "entryAlreadyExists" },
        { "69", "objectClassModsProhibited" },    { "71", "affectsMultipleDSAs" },
        { "80", "other" } };

    /** SearchRequest scope, RFC 4511 4.5.1.2 */
    public static final String[][] scopes = {
        { "0", "baseObject" }, { "1", "singleLevel" }, { "2", "wholeSubtree" } };

    /** SearchRequest derefAliases, RFC 4511 4.5.1.3 */
    public static final String[][] derefAliases = {
        { "0", "neverDerefAliases" }, { "1", "derefInSearching" },
        { "2", "derefFindingBaseObj" }, { "3", "derefAlways" } };

    /**
     * Shows each complete message as LDAP rather than as plain ASN.1.
     */
    protected String decodeMessage (byte[] message, int realMessageLength) {
        return decodeLDAPMessage (message);
    }

    /**
     * Returns indented text for the LDAPMessage at offset 0 of message; any bytes after it are
     * ignored. Bytes that are not an LDAPMessage give text that starts with errorPrefix and says
     * why.
     */
    public static String decodeLDAPMessage (byte[] message) {
        try {
            if (message.length < 2)
                return errorPrefix + ErrorMessages.streamTooSmall;
            if (message[0] != BerUtilities.LBER_SEQUENCE)
                return errorPrefix + ErrorMessages.seqTagMissing;
            // end is the offset just past the LDAPMessage
            int end = BerUtilities.getComponentLength (message, 0);
            if (end == -1 || end > message.length)
                return errorPrefix + ErrorMessages.lengthMismatch;
            int idOffset = BerUtilities.dataOffset (message, 0);
            int opOffset = expect (message, idOffset, end, BerUtilities.LBER_INTEGER,
                                   ErrorMessages.missingExpectedTag + "messageID INTEGER");
            if (opOffset >= end || (message[opOffset] & 0xc0) != BerUtilities.LBER_CLASS_APPLICATION)
                throw new IllegalArgumentException (ErrorMessages.missingExpectedTag + "protocolOp [APPLICATION n]");
            int opNumber = message[opOffset] & 0x1f;
            String opName = lookup (operations, opNumber);
            if (opName == null)
                throw new IllegalArgumentException (ErrorMessages.invalidValue + "protocolOp [APPLICATION " + opNumber + "]");
            int opEnd = endOf (message, opOffset, end);
            StringBuffer text = new StringBuffer ("  LDAPMessage, messageID = ")
                                    .append (BerUtilities.getInteger (message, idOffset))
                                    .append (" : ").append (opName)
                                    .append (" [APPLICATION ").append (opNumber).append ("]\n");
            // pos is the first part of the operation not yet shown
            int pos = opEnd;
            if ((message[opOffset] & BerUtilities.LBER_CONSTRUCTED) == 0) {
                // these two operations are a primitive value of their own
                if (opNumber == 10)
                    text.append ("    entry : \"")
                        .append (Decoder.makePrintable (BerUtilities.getString (message, opOffset)))
                        .append ("\"\n");
                if (opNumber == 16)
                    text.append ("    abandoned messageID : ")
                        .append (BerUtilities.getInteger (message, opOffset)).append ("\n");
            }
            else {
                pos = BerUtilities.dataOffset (message, opOffset);
                switch (opNumber) {
                case 0:
                    pos = field (text, "version", null, message, pos, opEnd, BerUtilities.LBER_INTEGER);
                    pos = field (text, "name", null, message, pos, opEnd, BerUtilities.LBER_OCTETSTRING);
                    break;
                case 3:
                    pos = field (text, "baseObject", null, message, pos, opEnd, BerUtilities.LBER_OCTETSTRING);
                    pos = field (text, "scope", scopes, message, pos, opEnd, BerUtilities.LBER_ENUMERATED);
                    pos = field (text, "derefAliases", derefAliases, message, pos, opEnd, BerUtilities.LBER_ENUMERATED);
                    break;
                case 6:
                    pos = field (text, "object", null, message, pos, opEnd, BerUtilities.LBER_OCTETSTRING);
                    break;
                case 8:
                case 12:
                case 14:
                    pos = field (text, "entry", null, message, pos, opEnd, BerUtilities.LBER_OCTETSTRING);
                    break;
                case 1:
                case 5:
                case 7:
                case 9:
                case 11:
                case 13:
                case 15:
                case 24:
                    // the operation starts with an LDAPResult
                    pos = field (text, "resultCode", resultCodes, message, pos, opEnd, BerUtilities.LBER_ENUMERATED);
                    pos = field (text, "matchedDN", null, message, pos, opEnd, BerUtilities.LBER_OCTETSTRING);
                    pos = field (text, "diagnosticMessage", null, message, pos, opEnd, BerUtilities.LBER_OCTETSTRING);
                    break;
                }
            }
            // the rest of the operation, then any controls, as plain ASN.1
            for (; pos < opEnd; pos = endOf (message, pos, opEnd))
                text.append (decodeTLV (message, pos, opEnd-1, 4));
            for (pos = opEnd; pos < end; pos = endOf (message, pos, end))
                text.append (decodeTLV (message, pos, end-1, 2));
            return text.toString();
        }
        catch (IllegalArgumentException e) {
            return errorPrefix + e.getMessage();
        }
        catch (IndexOutOfBoundsException e) {
            return errorPrefix + ErrorMessages.streamTooSmall;
        }
    }

    /**
     * Returns the offset just past the element at offset, which must end by end.
     */
    private static int endOf (byte[] message, int offset, int end) {
        int length = BerUtilities.getComponentLength (message, offset);
        if (length < 2 || offset + length > end)
            throw new IllegalArgumentException (ErrorMessages.lengthMismatch);
        return offset + length;
    }

    /**
     * Returns the offset just past the element at offset, which must have the given tag;
     * otherwise throws with the error text.
     */
    private static int expect (byte[] message, int offset, int end, byte tag, String error) {
        if (offset >= end || message[offset] != tag)
            throw new IllegalArgumentException (error);
        return endOf (message, offset, end);
    }

    /**
     * Appends "name : value" for the element at offset, with the value's name from names where
     * one is given, and returns the offset just past the element.
     */
    private static int field (StringBuffer text, String name, String[][] names,
                              byte[] message, int offset, int end, byte tag) {
        int next = expect (message, offset, end, tag, tag == BerUtilities.LBER_ENUMERATED ?
                           ErrorMessages.missingEnumTag : ErrorMessages.missingExpectedTag + name);
        text.append ("    ").append (name).append (" : ");
        if (tag == BerUtilities.LBER_OCTETSTRING) {
            text.append ("\"").append (Decoder.makePrintable (BerUtilities.getString (message, offset)))
                .append ("\"\n");
            return next;
        }
        int value = BerUtilities.getInteger (message, offset);
        text.append (value);
        if (names != null) {
            String valueName = lookup (names, value);
            text.append (" (").append (valueName == null ? "unknown" : valueName).append (")");
        }
        text.append ("\n");
        return next;
    }

    /**
     * Returns the name that a {code, name} table gives value, or null.
     */
    private static String lookup (String[][] table, int value) {
        for (int i = 0; i < table.length; i++) {
            if (Integer.parseInt (table[i][0]) == value)
                return table[i][1];
        }
        return null;
    }

    public String getName() {
        return "LDAP Decoder";
    }

    public String getVersion () {
        return moduleVersion;
    }
}
