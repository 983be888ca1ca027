package com.prinonia.asn;

import com.prinonia.ui.ErrorMessages;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Common methods and data fields for ASN.1 (BER) structures.
 */
public abstract class Asn1Structure implements Serializable {

    /* ******************** DATA ********************* */

    protected byte[] byteStream = null;

    protected Asn1Structure() {
        ;
    }

    /**
     * Constructor.
     * Takes a byte stream and sets the value of the object.
     * This constructor performs some basic validation on the object.
     *
     * @param byteStream The array containing the byte encoded BER structure
     * @param initialTag The ASN1 tag with which the structure should start
     */
    protected Asn1Structure(byte[] byteStream, byte initialTag)
            throws IllegalArgumentException {
        this(byteStream, 0, byteStream.length, initialTag);
        return;
    }

    /**
     * Constructor.
     * Accepts a byte stream and reads a byte encoded BER structure from that
     * stream.
     * The offset of the start of the encoded structure is contained in the
     * startOffset parameter and the length passed in allows this method to
     * determine if the array is of a reasonable length.
     * This constructor performs some basic validation on the object.
     *
     * @param byteStream The array containing the byte encoded BER structure
     * @param startOffset The point in the 'byteStream' array where the
     * BER structure starts
     * @param streamLength The length of the array passed in (or the
     * remaining part of the array after the offset has been applied)
     * @param initialTag The ASN1 tag with which the structure should start
     */
    protected Asn1Structure(byte[] byteStream, int startOffset,
            int streamLength, byte initialTag)
            throws IllegalArgumentException {

        // byteStream can't be shorter than a DER encoded object
        if (streamLength < 2) {
            throw new IllegalArgumentException(ErrorMessages.streamTooSmall);
        }

        // The passed in length and offset can't overlap the end of the array
        if (streamLength + startOffset > byteStream.length) {
            throw new IllegalArgumentException(ErrorMessages.streamTooSmall);
        }

        // The first byte should match the tag that should start this object
        if (byteStream[startOffset] != initialTag) {
            throw new IllegalArgumentException(ErrorMessages.missingExpectedTag);
        }

        // The encoded length of the object must match the supplied length
        int length = BerUtilities.getComponentLength(byteStream, startOffset);
        if (length != streamLength) {
            throw new IllegalArgumentException(ErrorMessages.lengthMismatch);
        }

        // Copy the array we've been passed. We must preserve the original array
        // as this is the source of all the data about the object stored.
        this.byteStream = new byte[streamLength];
        try {
            System.arraycopy(byteStream, startOffset, this.byteStream, 0,
                    streamLength);
        } catch(Exception e) {
            throw new IllegalArgumentException(e.getMessage());
        }

        return;
    }

    public byte[] getRawData() {
        return byteStream;
    }

    protected static final boolean identicalByteStream(byte[] b1, byte[] b2) {
        return Arrays.equals(b1, b2);
    }

    protected static final boolean identicalByteStream(byte[] b1, int offset1,
            byte[] b2, int offset2, int length) {
        if (offset1 + length > b1.length) {
            return false;
        }
        if (offset2 + length > b2.length) {
            return false;
        }
        for(int i=0; i < length; i++) {
            if (b1[offset1] != b2[offset2]) {
                return false;
            }
            offset1++;
            offset2++;
        }
        return true;
    }

}
