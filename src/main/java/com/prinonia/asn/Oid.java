package com.prinonia.asn;

import com.prinonia.ui.ErrorMessages;

/**
 * Class to represent object identifiers. See X.690 BER, section 8.19
 */
public class Oid extends Asn1Structure {

    /* ******************** STATIC DATA ********************* */

    private static final String moduleVersion="1.0";

    private static final String localityOID = "2.5.4.7";
    private static final String commonNameOID = "2.5.4.3";
    private static final String domainComponentOID = "0.9.2342.19200300.100.1.25";
    private static final String organizationOID = "2.5.4.10";
    private static final String countryOID = "2.5.4.6";
    private static final String orgUnitOID = "2.5.4.11";

    /* ******************** CONSTRUCTORS ********************* */

    /**
     * Constructor.
     * Accepts a byte stream and reads an OID from that stream.
     * This constructor performs some basic validation on the object.
     * The first byte must show that it is an OID correctly formatted for its
     * length.
     *
     * @param byteStream The array containing the byte encoded OID
     * @throws java.lang.IllegalArgumentException if the encoding is incorrect
     * or unparseable
     */
    public Oid(byte[] byteStream)
            throws IllegalArgumentException {
        this(byteStream, 0, byteStream.length);
        return;
    }

    /**
     * Constructor.
     * Accepts a byte stream and reads an OID from that stream.
     * The offset of the start of the encoded OID is contained in the
     * startOffset parameter and the length passed in allows this method to
     * determine if the array is of a reasonable length.
     *
     * @param byteStream The array containing the byte encoded OID
     * @param startOffset The point with the 'byteStream' array where the
     * OID starts
     * @param streamLength The length of the array passed in (or the
     * remaining part of the array after the offset has been applied)
     * @throws java.lang.IllegalArgumentException if the encoding is incorrect
     * or unparseable
     */
    public Oid(byte[] byteStream, int startOffset, int streamLength) throws IllegalArgumentException {
        super(byteStream, startOffset, streamLength, BerUtilities.LBER_OID);
        try {
            dottedString();
        } catch(ArrayIndexOutOfBoundsException aioobe) {
            throw new IllegalArgumentException(ErrorMessages.streamTooSmall);
        } catch(Exception e) {
            throw new IllegalArgumentException(e.getMessage());
        }
        return;
    }

    /**
     * Extracts the dot separated identifier from the contained Object ID.
     *
     * @return The dotted OID string
     */

    public String dottedString() {
        int offset;
        int value=0, length=0;
        boolean first;
        String dotString=null;

        /*
         * Each sub-identifier is encoded base 128, most significant group
         * first. The high bit is set on every byte of a sub-identifier
         * except the last one.
         */

        // The content starts after the tag and length fields
        offset = BerUtilities.dataOffset(byteStream, 0);
        // Determine the length
        length = BerUtilities.getLengthField(byteStream, 0);

        first = true;
        while (length > 0) {
            value = byteStream[offset] & 0x7f;
            while ((byteStream[offset++] & 0x80) != 0) {
                value<<=7;
                value+= (byteStream[offset] & 0x7f);
                length--;
            }
            if (first) {
                /* The first sub-identifier holds the first two
                 * nodes values as: node1 * 40 + node2. */
                first = false;
                int n1 = Math.min(value/40, 2);
                int n2 = value-(n1*40);
                dotString = new StringBuffer().append(n1).append(".").
                        append(n2).toString();
            } else
                dotString = new StringBuffer().append(dotString).append(".").
                        append(value).toString();
            length--;
        }
        return dotString;
    }

    public String toString() {
        String retval = dottedString();
        if (commonNameOID.equals(retval))
            return "CN";
        else if (countryOID.equals(retval))
            return "C";
        else if (domainComponentOID.equalsIgnoreCase(retval))
            return "DC";
        else if (organizationOID.equals(retval))
            return "O";
        else if (orgUnitOID.equals(retval))
            return "OU";
        else if (localityOID.equals(retval))
            return "L";
        else
            return retval;
    }

    public static final byte[] getEncodedOID(String oidString) {
        if (oidString.compareToIgnoreCase("CN")==0)
            return new Oid(new byte[] { 0x06, 0x03,
                     0x55, 0x04, 0x03 }).getRawData();
        else if (oidString.compareToIgnoreCase("C")==0)
            return new Oid(new byte[] { 0x06, 0x03,
                     0x55, 0x04, 0x06 }).getRawData();
        else if (oidString.compareToIgnoreCase("DC")==0)
            return new Oid(new byte[] { 0x06, 0x0a,
                     0x09, (byte) 0x92, 0x26, (byte) 0x89, (byte) 0x93,
                     (byte) 0xf2, 0x2c, 0x64, 0x01, 0x19}).getRawData();
        else if (oidString.compareToIgnoreCase("O")==0)
            return new Oid(new byte[] { 0x06, 0x03,
                     0x55, 0x04, 0x0a }).getRawData();
        else if (oidString.compareToIgnoreCase("OU")==0)
            return new Oid(new byte[] { 0x06, 0x03,
                     0x55, 0x04, 0x0b }).getRawData();
        else if (oidString.compareToIgnoreCase("L")==0)
            return new Oid(new byte[] { 0x06, 0x03,
                     0x55, 0x04, 0x07 }).getRawData();
        else
            return null;
    }

    public static void main(String argv[]) {
        Oid o;
        String testName;
        int testsPassed=0,testNumber=0;

        testNumber++;
        testName = "invalid oid(1)";
        o = null;
        try {
            o = new Oid(new byte[1]);
            System.out.println("Test " + testName
                    + " failed, no exception thrown");
        } catch(IllegalArgumentException e) {
            testsPassed++;
        } catch(Exception e) {
            System.out.println("Error in test " + testName + ": " + e);
        }

        testNumber++;
        testName = "invalid oid(2)";
        o = null;
        try {
            o = new Oid(new byte[] {0x02,2,1});
            System.out.println("Test " + testName
                    + " failed, no exception thrown");
        } catch(IllegalArgumentException e) {
            testsPassed++;
        } catch(Exception e) {
            System.out.println("Error in test " + testName + ": " + e);
        }

        testNumber++;
        testName = "invalid oid(3)";
        o = null;
        try {
            o = new Oid(new byte[] {0x06,3,9,-110,-80});
            System.out.println("Test " + testName
                    + " failed, no exception thrown");
        } catch(IllegalArgumentException e) {
            testsPassed++;
        } catch(Exception e) {
            System.out.println("Error in test " + testName + ": " + e);
        }

        testNumber++;
        testName = "valid oid with that should have locality (2.5.4.7)";
        o = null;
        try {
            o = new Oid(new byte[] {0x06,3,0x55,4,0x07});
            if (o.toString().equals("L") && o.dottedString().equals(localityOID))
                testsPassed++;
            else
                System.out.println("Test " + testName + " failed, returned OID was " +
                        o.toString());
        } catch(Exception e) {
            System.out.println("Error in test " + testName + ": " + e);
        }

        testNumber++;
        testName = "valid oid with that should have DC (0.9.2342.19200300.100.1.25)";
        o = null;
        try {
            byte[] dcByte = new byte[] { 0x06, 0x0a, 0x09, (byte) 0x92, 0x26, (byte) 0x89, (byte) 0x93,
            (byte) 0xf2, 0x2c, 0x64, 0x01, 0x19 };
            o = new Oid(dcByte);
            if (o.toString().equals("DC") && o.dottedString().equals(domainComponentOID))
                testsPassed++;
            else
                System.out.println("Test " + testName + " failed, returned OID was " +
                        o.toString());
        } catch(Exception e) {
            System.out.println("Error in test " + testName + ": " + e);
        }


        // Report on the success of the test
        System.out.print("Test of OID version " + moduleVersion + " : ");
        if (testNumber==testsPassed) {
            System.out.println("All " + testsPassed + " tests passed.");
        } else {
            System.out.println("**** Only " + testsPassed + " tests out of " +
                    testNumber + " passed ****");
        }
        return;
    }
}
