/*
 * Holds a private copy of the TSDU bytes and splits them into SPDUs only when asked. getSPDU walks
 * the bytes from the start on every call, reading each SI byte and its LI field to find where the
 * next SPDU begins. formatContents and getUserInfo both call getSPDU with indexes 0, 1, 2 and so
 * on until it returns null or fails. The byte array is the only state and is not changed after
 * construction.
 */
package com.prinonia.snooper;

/** TSDU encapsulates an SPDU (or SPDUs)
 *
 */
public class TSDU {

    private static final String moduleVersion = "1.0" ;

    /*****  Instance data  *****/

    /** All data of this TSDU */
    protected byte[] data = null;

    /*****  Constructors  *****/

    public TSDU (byte[] source) {
        // A null source throws NullPointerException here, from source.length, before the null
        // check in the three-argument constructor is reached.
        this (source, 0, source.length) ;
    }

    public TSDU (byte[] source, int offset, int length) {
        if (source == null) throw new ArrayIndexOutOfBoundsException("empty array") ;
        // Only the end of the range is checked; a negative offset makes arraycopy throw, and a
        // negative length makes the allocation throw.
        if (offset + length > source.length) {
            throw new ArrayIndexOutOfBoundsException("length too big") ;
        }
        // ...- copy data
        data = new byte[length] ;
        // Copying means later changes to the caller's array do not alter this TSDU.
        System.arraycopy (source, offset, data, 0, length) ;
    }

    /** Creates a string representation of the contents of the TSDU.
        This method can generate rather a lot of output.
        @param indent A string to prepend to each line
        @return A string containing a human-readable breakdown of the TSDU contents
    */
    public String formatContents (String indent) {
        // count is the index of the next SPDU to request, so each pass rescans the TSDU from byte
        // 0.
        int count = 0 ;
        String retval = "" ;
        while (true) {
            try {
                SPDU spdu = getSPDU (count) ;
                // Null means the walk reached the end of the data with no SPDU at this index.
                if (spdu == null) return retval ;
                retval += indent + "SPDU #" + count + " is a " + spdu.getSiName() + "\n" ;
                retval += spdu.formatParameters (indent + "  ") ;
                byte[] ui = spdu.getUserInfo() ;
                if (ui == null) {
                    retval += indent + "  No user info for this SPDU\n" ;
                }
                else {
                    // The size is shown in decimal and hex, e.g. 300 bytes prints as "300
                    // (0x12c)".
                    retval += indent + "  " + ui.length + " (0x" + Integer.toHexString(ui.length) + ") bytes of user info\n" ;
                }
            }
            catch (ConformanceException | ArrayIndexOutOfBoundsException ex) {
                // The first decode failure, or a length past the end of the TSDU, ends the output.
                // Lines already built for earlier SPDUs are kept.
                retval += indent + "SPDU #" + count + " could not be decoded : " + ex.getMessage() + "\n" ;
                retval += indent + "-- dump of TSDU follows :\n" ;
                retval += HexDecoder.hexify (data, data.length, indent + "    ") ;
                retval += indent + "-- end of dump\n" ;
                return retval ;
            }
            count++ ;
        }
    }

    /** Gets the contents of the TSDU.
        @return A byte[] containing the data of the TSDU in its encoded form
    */
    public byte[] getContents () {
        // The internal array itself is returned, so writes by the caller change this TSDU.
        return data ;
    }

    /** Gets the specified SPDU from this TSDU.
        @param which Number of required SPDU, zero-based
        @return An SPDU object representing the requested PDU
    */
    public SPDU getSPDU (int which) throws ConformanceException {
        int offset = 0 ;
        int count = 0 ;
        // The do-while reads data[0] before any length check, so an empty TSDU throws
        // ArrayIndexOutOfBoundsException.
        do {
            int si = data[offset] & 0xff ;
            // SI 0x05 or 0x21 is accepted only as the first SPDU, and the SPDU built from it takes
            // every byte of the TSDU.
            if (si == 0x05 || si == 0x21) {             // ...- EX SPDU or TD
                if (count != 0) throw new ConformanceException
                ("X.225", "6.3.7", "Category 1 SPDU must be only SPDU in a TSDU") ;
                if (count == which) {
                    // offset is 0 here, so the whole TSDU is copied.
                    byte[] temp = new byte[data.length] ;
                    System.arraycopy (data, 0, temp, 0, data.length) ;
                    return new SPDU (
                            temp, si == 5 ?
                            "Expedited (EX) X.225 §8.3.12" :
                            "Typed Data (TD) X.225 §8.3.13") ;
                }
                // It covers the whole TSDU, so no SPDU follows it.
                return null ;
            }
            // The LI is one byte, but the value 255 means a two-byte big-endian length follows;
            // e.g. FF 01 2C gives li = 1*256 + 44 = 300 and liLength = 3.
            int liLength = 1 ;
            int li = data[offset + 1] & 0xff ;
            if (li == 255) {
                liLength = 3 ;
                li = (data[offset + 2] & 0xff) * 256 + (data[offset + 3] & 0xff) ;
            }
            // Parameters start after the SI byte and the LI field, and user info starts right
            // after the li parameter bytes.
            int paramOffset = offset + 1 + liLength ;
            int userInfoOffset = paramOffset + li ;
            int userInfoLen = 0 ;
            String siName = null ;
            // The same SI value 0x01 is named GT when it comes first and DT otherwise.
            if (si == 0x01) {                       // ...- could be GT or DT
                siName = "Give Tokens (GT) X.225 §8.3.16 " ;
                if (count != 0) {
                    siName = "Data Transfer (DT) X.225 §8.3.11" ;
                    // Only a DT takes user info, and it takes every remaining byte, so the walk
                    // ends after it.
                    userInfoLen = data.length - userInfoOffset ;
                }
            }
            else {
                switch (si) {
                    case 0x15 :
                        siName = "Give Tokens Confirm (GTC) X.225 §8.3.18" ;
                        break ;
                    case 0x16 :
                        siName = "Give Tokens Ack (GTA) X.225 §8.3.19" ;
                        break ;
                    case 0x00 :
                        siName = "Exception Report (ER) X.225 §8.3.27" ;
                        break ;
                    case 0x30 :
                        siName = "Exception Data (ED) X.225 §8.3.28" ;
                        break ;
                    case 0x02 :
                        siName = "Please Tokens (PT) X.225 §8.3.17" ;
                        break ;
                    case 0x0d :
                        siName = "Connect (CN) X.225 §8.3.1" ;
                        break ;
                    case 0x0e :
                        siName = "Accept (AC) X.225 §8.3.4" ;
                        break ;
                    case 0x0f :
                        siName = "Connect Data Overflow (CDO) X.225 §8.3.3" ;
                        break ;
                    case 0x10 :
                        siName = "Overflow Accept (OA) X.225 §8.3.2" ;
                        break ;
                    case 0x0c :
                        siName = "Refuse (RF) X.225 §8.3.5" ;
                        break ;
                    case 0x0a :
                        siName = "Disconnect (DN) X.225 §8.3.7" ;
                        break ;
                    case 0x08 :
                        siName = "Not Finished (NF) X.225 §8.3.8" ;
                        break ;
                    case 0x09 :
                        siName = "Finish (FN) X.225 §8.3.6" ;
                        break ;
                    case 0x19 :
                        // Position also decides the name here: first in the TSDU gives AB or AA,
                        // and any later position gives AI or AIA.
                        if (count == 0) siName = "Abort (AB) X.225 §8.3.9" ;
                        else siName = "Activity Interrupt (AI) X.225 §8.3.31" ;
                        break ;
                    case 0x1a :
                        if (count == 0) siName = "Abort Accept (AA) X.225 §8.3.10" ;
                        else siName = "Activity Interrupt Ack (AIA) X.225 §8.3.32" ;
                        break ;
                    case 0x2d :
                        siName = "Activity Start (AS) X.225 §8.3.20" ;
                        break ;
                    case 0x1d :
                        siName = "Activity Resume (AR) X.225 §8.3.30" ;
                        break ;
                    case 0x29 :
                        siName = "Major Sync Point (MAP)  X.225 §8.3.22 or Activity End (AE) X.225 §8.3.35" ;
                        break ;
                    case 0x2a :
                        siName = "Major Sync Ack (MAA) X.225 §8.3.23 or Activity End Ack (AEA) X.225 §8.3.36" ;
                        break ;
                    case 0x31 :
                        siName = "Minor Sync Point (MIP) X.225 §8.3.20" ;
                        break ;
                    case 0x32 :
                        siName = "Minor Sync (MIA) X.225 §8.3.21" ;
                        break ;
                    case 0x07 :
                        siName = "Prepare (PR) X.225 §8.3.26" ;
                        break ;
                    case 0x35 :
                        siName = "Resynchronize (RS) X.225 §8.3.24" ;
                        break ;
                    case 0x22 :
                        siName = "Resynchronize Ack (RA) X.225 §8.3.25" ;
                        break ;
                    case 0x3d :
                        siName = "Capability Data (CD) X.225 §8.3.14" ;
                        break ;
                    case 0x3e :
                        siName = "Capability Data Ack (CDA) X.225 §8.3.15" ;
                        break ;
                    case 0x39:
                        siName = "Activity Discard (AD) X.225 §8.3.33" ;
                        break ;
                    case 0x3a:
                        siName = "Activity Discard Ack (ADA) X.225 §8.3.34" ;
                        break ;
                    default :
                        // An unknown SI stops the walk; formatContents catches this exception, and
                        // getUserInfo passes it on.
                        throw new ConformanceException("X.225", "8.3", "Unrecognized SI field : #" + si) ;
                }
            }
            // Example: SI 0x0d with LI 0x10 at offset 0 gives spduSize = 1 + 1 + 16 + 0 = 18, so
            // the next SPDU starts at offset 18.
            int spduSize = 1 + liLength + li + userInfoLen ;
            if (count == which) {
                byte[] temp = new byte[spduSize] ;
                // If li claims more bytes than remain, the earlier reads or this copy go past the
                // end of data and throw.
                System.arraycopy (data, offset, temp, 0, spduSize) ;
                return new SPDU (temp, siName) ;
            }
            offset += spduSize ;
            count++ ;
        } while (offset < data.length) ;
        return null ;
    }

    /** Gets the user data of this TSDU.
        @return A byte array containing the TSDU's user data
    */
    public byte[] getUserInfo () throws ConformanceException {
        int count = 0 ;
        while (true) {
            // Calls getSPDU with indexes 0, 1, 2 and so on, and returns the user info of the first
            // SPDU that has any. It returns null when it runs out of SPDUs, and decode errors are
            // thrown to the caller.
            SPDU spdu = getSPDU (count++) ;
            if (spdu == null) return null ;
            byte[] ui = spdu.getUserInfo() ;
            if (ui != null) return ui ;
        }
    }

}
