/*
 * Parses a BER-encoded X.509 certificate that has already been copied into byteStream by the
 * superclass. The constructor walks the to-be-signed sequence once and records where the signature
 * algorithm, issuer, validity, subject and subject public key info sequences start, each search
 * beginning just past the previous component. Getters decode their fields lazily from those stored
 * offsets and cache the results, so they depend on the constructor having run and read nothing
 * beyond the copied array.
 */
package com.prinonia.asn;

import com.prinonia.snooper.ASN1Decoder;
import com.prinonia.snooper.HexDecoder;
import com.prinonia.util.Dates;

import java.util.Calendar;
import java.util.TimeZone;

public class X509Certificate extends Asn1Structure {

    /**
     * Offsets index into the copied byteStream, and the -1 values here and in serialNumber and
     * versionNumber mark values not yet found or decoded.
     */
    private int versionNumber = -1;
    private int innerSeqOffset = -1;
    private int innerSeqData = -1;
    private int serialNumber = -1;
    private int signatureOffset = -1;
    private int issuerOffset = -1;
    private int validityOffset = -1;
    private int subjectOffset = -1;
    private int subjectPkiOffset = -1;

    /**
     * Caches filled on first call to the matching getter; null means not yet decoded.
     */
    private Oid algorithmId = null;
    private String issuer = null;
    private String notBefore = null;
    private String notAfter = null;
    private String subject = null;
    private Oid pkiAlgorithmId = null;
    private String subjectPublicKey = null;

    public X509Certificate(byte[] byteStream) {
        this(byteStream, 0, byteStream.length);
        return;
    }

    public X509Certificate(byte[] byteStream, int startOffset, int streamLength) {
        super(byteStream, startOffset, streamLength, BerUtilities.LBER_SEQUENCE);

        // innerSeqOffset is the start of the content of the outer certificate SEQUENCE, which is
        // the to-be-signed SEQUENCE, and innerSeqData is where that sequence's own content begins.
        innerSeqOffset = BerUtilities.dataOffset(this.byteStream, 0);
        innerSeqData = BerUtilities.dataOffset(this.byteStream, innerSeqOffset);

        //
        // Locate the signature algorithm details
        //
        signatureOffset = BerUtilities.tagOffset(this.byteStream,
                BerUtilities.LBER_SEQUENCE, innerSeqData);
        // getComponentLength gives the whole tag-length-value size, so offset plus length lands on
        // the next component's tag.
        int signatureLength = BerUtilities.getComponentLength(this.byteStream,
                signatureOffset);

        //
        // Issuer details
        //
        issuerOffset = BerUtilities.tagOffset(this.byteStream,
                BerUtilities.LBER_SEQUENCE, signatureOffset+signatureLength);
        int issuerLength = BerUtilities.getComponentLength(this.byteStream,
                issuerOffset);

        //
        // Validity
        //
        validityOffset = BerUtilities.tagOffset(this.byteStream,
                BerUtilities.LBER_SEQUENCE, issuerOffset+issuerLength);
        int validityLength = BerUtilities.getComponentLength(this.byteStream,
                validityOffset);

        //
        // Subject details
        //
        subjectOffset = BerUtilities.tagOffset(this.byteStream,
                BerUtilities.LBER_SEQUENCE, validityOffset+validityLength);
        int subjectLength = BerUtilities.getComponentLength(this.byteStream,
                subjectOffset);

        //
        // Subject PKI
        //
        subjectPkiOffset = BerUtilities.tagOffset(this.byteStream,
                BerUtilities.LBER_SEQUENCE, subjectOffset+subjectLength);

        return;
    }

    public Oid getAlgorithmId() {
        if (algorithmId != null)
            return algorithmId;
        // The content of the AlgorithmIdentifier SEQUENCE starts with the algorithm OID, whose
        // full length is passed so the Oid constructor's length check passes.
        int idOffset = BerUtilities.dataOffset(byteStream, signatureOffset);
        int idLen = BerUtilities.getComponentLength(byteStream, idOffset);
        algorithmId = new Oid(byteStream, idOffset, idLen);
        return algorithmId;
    }

    /**
     * Reads the element after the OID in the signature AlgorithmIdentifier and renders it with
     * decodeTLV; unlike the other getters the result is not cached.
     */
    public String getAlgorithmType() {
        int idOffset = BerUtilities.dataOffset(byteStream, signatureOffset);
        int idLen = BerUtilities.getComponentLength(byteStream, idOffset);
        int typeOffset = idOffset+idLen;
        int typeLen = BerUtilities.getComponentLength(byteStream, typeOffset);
        return ASN1Decoder.decodeTLV(byteStream, typeOffset, typeLen, 0);
    }

    public String getIssuer() {
        if (issuer != null)
            return issuer;

        // The issuer Name is a SEQUENCE of SETs: setOffset is the first SET, and seqOffset the
        // attribute SEQUENCE inside it, whose content is an OID followed by a string value.
        int setOffset = BerUtilities.dataOffset(byteStream, issuerOffset);
        int setLength = BerUtilities.getComponentLength(byteStream, setOffset);
        int seqOffset = BerUtilities.dataOffset(byteStream, setOffset);

        // The loop ends once the next SET would start at or past the validity sequence; only the
        // first attribute of each SET is read, and parts are joined as in "C=GB, O=Example".
        while (seqOffset < validityOffset) {
            // A zero or negative SET length would leave setOffset unchanged and loop forever, so
            // it is rejected.
            if (setLength <= 0) {
                throw new IllegalArgumentException("Encoded length of set " +
                        "is not valid");
            }
            int oidOffset = BerUtilities.dataOffset(byteStream, seqOffset);
            int oidLength = BerUtilities.getComponentLength(byteStream, oidOffset);
            Oid oid = new Oid(byteStream, oidOffset, oidLength);
            int valOffset = oidOffset + oidLength;
            String val = BerUtilities.getString(byteStream, valOffset);
            if (issuer == null)
                issuer = new StringBuffer().append(oid.toString()).append("=").
                        append(val).toString();
            else
                issuer = new StringBuffer().append(issuer).append(", ").
                        append(oid.toString()).append("=").append(val).
                        toString();
            setOffset += setLength;
            setLength = BerUtilities.getComponentLength(byteStream, setOffset);
            seqOffset = BerUtilities.dataOffset(byteStream, setOffset);
        }
        return issuer;
    }

    public String getNotAfter() {
        if (notAfter != null)
            return notAfter;
        // The validity SEQUENCE holds notBefore then notAfter, so notAfter starts at nbOffset plus
        // the full length of notBefore.
        int nbOffset = BerUtilities.dataOffset(byteStream, validityOffset);
        int nbLength = BerUtilities.getComponentLength(byteStream, nbOffset);
        int naOffset = nbOffset + nbLength;
        String temp = BerUtilities.getString(byteStream, naOffset);
        // 0x17 is the UTCTime tag
        if (byteStream[nbOffset] != 0x17)
            notAfter = temp;
        else
            notAfter = parseUTC(temp);
        return notAfter;
    }

    public String getNotBefore() {
        if (notBefore != null)
            return notBefore;
        int nbOffset = BerUtilities.dataOffset(byteStream, validityOffset);
        String temp = BerUtilities.getString(byteStream, nbOffset);
        // 0x17 is the UTCTime tag
        if (byteStream[nbOffset] != 0x17)
            notBefore = temp;
        else
            notBefore = parseUTC(temp);
        return notBefore;
    }

    public Oid getPkiAlgorithmId() {
        if (pkiAlgorithmId != null)
            return pkiAlgorithmId;
        // seqOffset is the algorithm SEQUENCE inside SubjectPublicKeyInfo, and idOffset its
        // leading OID.
        int seqOffset = BerUtilities.dataOffset(byteStream, subjectPkiOffset);
        int idOffset = BerUtilities.dataOffset(byteStream, seqOffset);
        int idLen = BerUtilities.getComponentLength(byteStream, idOffset);
        pkiAlgorithmId = new Oid(byteStream, idOffset, idLen);
        return pkiAlgorithmId;
    }

    public int getSerialNumber() {
        if (serialNumber != -1)
            return serialNumber;
        // tagOffset returns -1 when no INTEGER is found, in which case -1 is returned and nothing
        // is cached, so later calls search again.
        int serialNumberOffset = BerUtilities.tagOffset(byteStream,
                BerUtilities.LBER_INTEGER, innerSeqData);
        if (serialNumberOffset==-1)
            return -1;
        serialNumber = BerUtilities.getInteger(byteStream, serialNumberOffset);
        return serialNumber;
    }

    public String getSubject() {
        if (subject != null)
            return subject;

        int setOffset = BerUtilities.dataOffset(byteStream, subjectOffset);
        int setLength = BerUtilities.getComponentLength(byteStream, setOffset);
        int seqOffset = BerUtilities.dataOffset(byteStream, setOffset);

        while (seqOffset < subjectPkiOffset) {
            if (setLength <= 0) {
                throw new IllegalArgumentException("Encoded length of set " +
                        "is not valid");
            }
            int oidOffset = BerUtilities.dataOffset(byteStream, seqOffset);
            int oidLength = BerUtilities.getComponentLength(byteStream, oidOffset);
            Oid oid = new Oid(byteStream, oidOffset, oidLength);
            int valOffset = oidOffset + oidLength;
            String val = BerUtilities.getString(byteStream, valOffset);
            if (subject == null)
                subject = new StringBuffer().append(oid.toString()).append("=").
                        append(val).toString();
            else
                subject = new StringBuffer().append(subject).append(", ").
                        append(oid.toString()).append("=").append(val).
                        toString();
            setOffset += setLength;
            setLength = BerUtilities.getComponentLength(byteStream, setOffset);
            seqOffset = BerUtilities.dataOffset(byteStream, setOffset);
        }
        return subject;
    }

    public String getSubjectPublicKey() {
        if (subjectPublicKey != null)
            return subjectPublicKey;
        // The key BIT STRING follows the algorithm SEQUENCE; getLengthField gives its content
        // length, so the hex covers the content only and, under DER, begins with the unused-bits
        // byte.
        int seqOffset = BerUtilities.dataOffset(byteStream, subjectPkiOffset);
        int seqLen = BerUtilities.getComponentLength(byteStream, seqOffset);
        int keyOffset = seqOffset+seqLen;
        int keyLen = BerUtilities.getLengthField(byteStream, keyOffset);
        subjectPublicKey = HexDecoder.hexify(byteStream,
                BerUtilities.dataOffset(byteStream,keyOffset), keyLen);
        return subjectPublicKey;
    }

    public int getVersionNumber() {
        if (versionNumber != -1)
            return versionNumber;
        // Context-specific constructed tag [0]
        byte tagToFind = (byte) 0xa0;
        // The version sits in an explicit [0] wrapper that may be absent; absence means version 1.
        int context0Offset = BerUtilities.tagOffset(byteStream,
                tagToFind, innerSeqData);
        if (context0Offset == -1) {
            versionNumber = 1;
        } else {
            int verOffset = BerUtilities.dataOffset(byteStream, context0Offset);
            versionNumber = BerUtilities.getInteger(byteStream, verOffset);
            // The encoded value is zero-based, so an encoded 2 is reported as version 3.
            versionNumber++;
        }

        return versionNumber;
    }

    /**
     * Expects the UTCTime form YYMMDDhhmmss and reads only the first twelve characters, ignoring
     * any trailing zone marker.
     */
    public static final String parseUTC(String utcString) {
        try {
            int year = Integer.parseInt(utcString.substring(0, 2));
            // Two-digit years below 50 map to 20xx and the rest to 19xx, so "491231235959" gives
            // 2049 and "500101000000" gives 1950.
            if (year < 50)
                year +=2000;
            else
                year += 1900;
            int month = Integer.parseInt(utcString.substring(2, 4));
            int day = Integer.parseInt(utcString.substring(4, 6));
            int hour = Integer.parseInt(utcString.substring(6, 8));
            int mins = Integer.parseInt(utcString.substring(8, 10));
            int sec = Integer.parseInt(utcString.substring(10, 12));
            // Time fields are interpreted in UTC, and Calendar months are zero-based, hence
            // month-1.
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            // With leniency off, an out-of-range field such as month 13 makes getTime throw rather
            // than roll over, and the catch then returns the raw string.
            cal.setLenient(false);
            cal.set(year, month-1, day, hour, mins, sec);
            return Dates.VMSDate(cal.getTime());
        } catch(Exception e) {
            return utcString;
        }
    }

}
