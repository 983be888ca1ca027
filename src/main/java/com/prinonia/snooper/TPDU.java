package com.prinonia.snooper;

import com.prinonia.asn.BerUtilities;
import com.prinonia.util.PrinoniaLogHandler;

import java.util.logging.Logger;

/** TPDU decodes & formats the outermost layer of an X.224 PDU
 *
 */

public class TPDU {

    /*****  Class data  *****/

    private static String moduleVersion = "1.0";
    private static Logger logger = PrinoniaLogHandler.getLogger();

    /*****  Instance data  *****/
    protected byte[] data = null;       // data contains the original data passed to constructor
    protected int li = -1 ;             // length indicator
    protected int tpduCode = -1 ;
    protected int variablePos = -1 ;    // one of variablePos or userDataPos is set
    protected int variableLen = -1 ;
    protected int userDataPos = -1 ;
    protected int userDataLen = -1 ;
    protected int dstRef = -1 ;
    protected int srcRef = -1 ;
    protected int classOptions = -1 ;
    protected int reason = -1 ;
    protected int rejectCause = -1 ;
    protected String tpduName = null ;

    /*****  TPDU codes  *****/

    /** Connection Confirm */
    public static final int CC = 0xd0 ;
    /** Connection Request */
    public static final int CR = 0xe0 ;
    /** Disconnect Request */
    public static final int DR = 0x80 ;
    /** Data (Class 0) */
    public static final int DT = 0xf0 ;
    /** Error */
    public static final int ER = 0x70 ;

    private String violations = "" ;
    private int nreot = -1 ;

    /** Creates a PDU object containing a TPDU header.
        The header is decoded and checked for conformance,
        and any such violations are reported by a subsequent
        ConformanceException when the constructor terminates.
        @param source The array from which the header is to be taken
        @param offset The position of the TPDU header in the array
        @param length Number of bytes belonging to the TPDU
        @throw ArrayIndexOutOfBoundsException if offset + length is out of bounds
        @throw ConformanceException if the TPDU header contains non-conformances
    */
    public TPDU (
        byte[] source,
        int offset,
        int length
    ) throws ArrayIndexOutOfBoundsException, ConformanceException {
        // ...- copy the length indicator
        if (source == null) throw new ArrayIndexOutOfBoundsException ("empty array") ;
        // The LI is the first byte and counts the header bytes that follow it; masking keeps it in
        // 0..255. A bad offset throws ArrayIndexOutOfBoundsException here.
        li = source[offset] & 0xff ;
        // The header is li + 1 bytes including the LI itself and must fit in length. Bytes past it
        // are user data: li 6 with length 10 leaves 3 bytes.
        if (li + 1 > length) {
            throw new ArrayIndexOutOfBoundsException ("length too big") ;
        }
        // ...- copy the data
        data = new byte[length] ;
        // Decoders index this private copy from 0, so the caller's offset no longer matters. If
        // offset + length runs past source, arraycopy throws.
        System.arraycopy (source, offset, data, 0, length) ;
        // ...- decode the TPDU code
        tpduCode = data[1] & 0xff ;
        // The whole code byte must equal one of the five class 0 values exactly. Any other value,
        // including a code with nonzero low bits, throws at once.
        switch (tpduCode) {
            case CC:
                decodeHeaderCC () ;
                tpduName = "Connection Confirm (CC) X.224 §13.4" ;
                break ;
            case CR:
                decodeHeaderCR () ;
                tpduName = "Connection Request (CR) X.224 §13.3" ;
                break ;
            case DR:
                decodeHeaderDR () ;
                tpduName = "Disconnect Request (DR) X.224 §13.5" ;
                break ;
            case DT:
                decodeHeaderDT () ;
                tpduName = "Data (DT) X.224 §13.7" ;
                break ;
            case ER:
                decodeHeaderER () ;
                tpduName = "Error (ER) X.224 §13.12" ;
                break ;
            default:
                throw new ConformanceException ("X.224", "13", "Invalid TPDU type for class 0") ;
        }
        // Decoders only collect violations, and all of them are raised together here. A TPDU with
        // violations therefore never reaches the caller.
        if (violations.length() != 0) throw new ConformanceException (violations) ;
    }

    /**
     * CC layout is DST-REF at bytes 2-3, SRC-REF at 4-5 and class/options at 6. Data shorter than
     * 7 bytes throws ArrayIndexOutOfBoundsException.
     */
    private void decodeHeaderCC () {
        // Big-endian 16-bit reference: bytes 0x12 0x34 give 0x1234.
        dstRef = (data[2] & 0xff) * 256 ;
        dstRef += data[3] & 0xff ;
        srcRef = (data[4] & 0xff) * 256 ;
        srcRef += data[5] & 0xff ;
        classOptions = data[6] & 0xff ;
        variablePos = 7 ;
        // When li is below 7 this goes negative; formatVariablePart treats that as no variable
        // part.
        variableLen = li - 7 ;
        // ...- in class 0, CC has no user data
        if (data.length > li + 1) violations += ConformanceException.message
        ("X.224", "13.4.5", "No user data permitted for class 0 CC") + "\n" ;
    }

    private void decodeHeaderCR () {
        dstRef = (data[2] & 0xff) * 256 ;
        dstRef += data[3] & 0xff ;
        srcRef = (data[4] & 0xff) * 256 ;
        srcRef += data[5] & 0xff ;
        classOptions = data[6] & 0xff ;
        variablePos = 7 ;               // ...- location of the variable part
        variableLen = li - 7 ;          // ...- length of the variable part
        // ...- in class 0, CR has no user data
        if (data.length > li + 1) {
            violations += ConformanceException.message
            ("X.224", "13.3.5", "No user data permitted for class 0 CR") + "\n" ;
        }
    }

    private void decodeHeaderDR () {
        dstRef = (data[2] & 0xff) * 256 ;
        dstRef += data[3] & 0xff ;
        srcRef = (data[4] & 0xff) * 256 ;
        srcRef += data[5] & 0xff ;
        // Byte 6 holds the reason in the position used for class/options in CR and CC.
        // classOptions stays -1, so formatHeader prints no CLASS line.
        reason = data[6] & 0xff ;
        // ...- Class 0 DR has no variable part, but this code will decode
        // ...- the variable part (if any) anyway as a safety measure
        variablePos = 7 ;
        variableLen = li - 7 ;
        // ...- In class 0, DR should have no user data
        if (data.length > li + 1) {
            violations += ConformanceException.message
            ("X.224", "13.5.5", "No user data permitted for class 0 DR") + "\n" ;
        }
    }

    private void decodeHeaderDT () {
        // Only DT sets nreot. Bit 0x80 is the EOT flag read by isEOT and formatHeader.
        nreot = data[2] & 0xff ;
        userDataPos = 3 ;
        // User data runs from byte 3 to the end of the copy, whatever li says. A length of 10
        // gives 7 bytes.
        userDataLen = data.length - 3 ;
    }

    /**
     * ER has no SRC-REF, so srcRef stays -1 and is not printed. The reject cause sits at byte 4,
     * and the variable part starts at 5.
     */
    private void decodeHeaderER () {
        dstRef = (data[2] & 0xff) * 256 ;
        dstRef += data[3] & 0xff ;
        rejectCause = data[4] & 0xff ;
        variablePos = 5 ;               // ...- location of the variable part
        variableLen = li - 5 ;          // ...- length of the variable part
    }

    /** Formats the contents of the PDU decoded by this object
        for pretty printing.
        The returned string will be multi-line with nested lines
        indented by further spaces
        @param indent A string used to indent the output
        @return A string containing a formatted represention of the PDU
    */
    public String formatHeader (String indent) {
        // Fields still at -1 were not set for this TPDU type and are skipped, so each line appears
        // only where it applies.
        String retval = indent + tpduName + " TPDU :\n" ;
        String prefix = indent + "  " ;
        if (nreot != -1) retval += prefix + "Is EOT       = " + ((nreot & 0x80) != 0) + "\n" ;
        if (dstRef != -1) {
            retval += prefix + "DST-REF      = 0x" + Integer.toHexString (dstRef) ;
            // The zero DST-REF rule is checked only for CR.
            if (tpduCode == CR && dstRef != 0) retval += ConformanceException.message
            ("X.224", "13.3.3", "DST-REF should be zero") ;
            retval += "\n" ;
        }
        if (srcRef != -1) retval += prefix + "SRC-REF      = 0x" + Integer.toHexString (srcRef) + "\n" ;
        if (classOptions != -1) {
            // The high nibble is the class and the low nibble the options. 0x21 gives class 2 and
            // options 1.
            int preferredClass = classOptions / 16 ;
            retval += prefix + "CLASS        = " + preferredClass ;
            if (preferredClass != 0) retval += ConformanceException.message
            ("X.224", "13.3.3", "CLASS field should be 0") ;
            retval += "\n" ;
            int options = classOptions & 0x0f ;
            retval += prefix + "OPTIONS      = " + options ;
            if (options != 0) retval += ConformanceException.message
            ("X.224", "13,3,3", "OPTIONS field should be 0") ;
            retval += "\n" ;
        }
        if (reason != -1) {
            retval += prefix + "REASON       = 0x" + Integer.toHexString (reason) + " (" ;
            switch (reason) {
                case 0: retval += "Not specified";
                        break ;
                case 1: retval += "Congestion at TSAP" ;
                        break ;
                case 2: retval += "Session entity not attached to TSAP" ;
                        break ;
                case 3: retval += "Address unknown" ;
                        break ;
                default : retval += ConformanceException.message
                ("X.224", "13.5.3d", "Invalid reason for class 0") ;
            }
            retval += ")\n" ;
        }
        if (rejectCause != -1) {
            retval += prefix + "Reject cause = 0x" + Integer.toHexString (rejectCause) + " (" ;
            switch (rejectCause) {
                case 0: retval += "Reason not specified" ;
                        break ;
                case 1: retval += "Invalid parameter code" ;
                        break ;
                case 2: retval += "Invalid TPDU type" ;
                        break ;
                case 3: retval += "Invalid parameter type" ;
                        break ;
                default:
                        retval += ConformanceException.message
                        ("X.224", "13.12.3", "Invalid reject cause") ;
            }
            retval += ")\n" ;
        }
        // The variable part always comes last. It is empty for DT, which leaves variablePos at -1.
        retval += formatVariablePart (prefix) ;
        return retval ;
    }

    private String formatVariablePart (String prefix) {
        // ...- there must either be a variable part or user data but not both
        if (variablePos == -1) return "" ;
        String retval = prefix + "Variable part:\n" ;
        prefix += "  " ;
        // Zero and negative lengths both land here.
        if (variableLen <= 0) {
            retval += prefix + "<no variable part>\n" ;
            return retval ;
        }
        int paramNum = 0 ;
        // Each lookup walks again from the first parameter, so total work grows with the square of
        // the parameter count.
        int offset = getParamOffset (paramNum) ;
        while (offset != -1) {
            int parameterCode = data[offset] & 0xff ;
            // Every parameter is a code byte, then a length byte, then the value starting at
            // offset + 2.
            int parameterLength = data[offset + 1] & 0xff ;
            retval += prefix + "parameter #" + paramNum + " : " ;
            // The three switches below are independent, and at most one matches a given tpduCode.
            // An unknown code is flagged in the message but does not stop the walk.
            if (tpduCode == CR || tpduCode == CC) switch (parameterCode) {
                case 0xc0:
                    retval += "proposed max TPDU size = " ;
                    int sizeCode = data[offset + 2] & 0xff ;
                    switch (sizeCode) {
                        // The size code is a power of two: 0x07 gives 2^7 = 128 and 0x0d gives
                        // 2^13 = 8192.
                        case 0x07:  retval += "128" ; break ;
                        case 0x08:  retval += "256" ; break ;
                        case 0x09:  retval += "512" ; break ;
                        case 0x0a:  retval += "1024" ; break ;
                        case 0x0b:  retval += "2048" ; break ;
                        case 0x0c:  retval += "4096 " + ConformanceException.message
                                    ("X.224", "13.3.4b", "not allowed in class 0") ; break ;
                        case 0x0d:  retval += "8192 " + ConformanceException.message
                                    ("X.224", "13.3.4b", "not allowed in class 0") ; break ;
                        default:
                            retval += ConformanceException.message
                                    ("X.224", "13.3.4b", "invalid size specifier : 0x" + Integer.toHexString (sizeCode)) ;
                    }
                    if (parameterLength != 1) retval += ConformanceException.message
                    ("X.224", "13.3.4b", "invalid length :" + parameterLength) ;
                    retval += "\n" ;
                    break ;
                case 0xc1:
                    retval += "ID of calling TSAP = \"" + BerUtilities.getString (data, offset) + "\"" + "\n" ;
                    break ;
                case 0xc2:
                    retval += "ID of called TSAP = \"" + BerUtilities.getString (data, offset) + "\"" + "\n" ;
                    break ;
                case 0xc6:
                    retval += "additional options = 0x" + Integer.toHexString (data[offset + 2] & 0xff) + " " + ConformanceException.message
                    ("X.224", "13.3.4f", "not used for Class 0") ;
                    retval += "\n" ;
                    break ;
                default:
                    retval += ConformanceException.message (
                        "X.224",
                        "13.3.4",
                        "Invalid parameter (0x" + Integer.toHexString (parameterCode) + ")"
                    ) + "\n" ;
            }
            if (tpduCode == DR) switch (parameterCode) {
                case 0xe0:
                    retval += "user-defined, length : " + parameterLength + "\n" ;
                    break ;
                default :
                    retval += ConformanceException.message (
                        "X.224",
                        "13.5.4",
                        "Invalid parameter (0x" + Integer.toHexString (parameterCode) + ")"
                    ) + "\n" ;
            }
            if (tpduCode == ER) switch (parameterCode) {
                case 0xc1:
                    retval += "Invalid TPDU.  " + parameterLength + " bytes follow :\n" ;
                    // The value bytes after the 2-byte parameter header are dumped.
                    retval += HexDecoder.hexify (data, offset + 2, parameterLength, prefix + "  ") ;
                    retval += "\n" ;
                    break ;
                    default :
                    retval += ConformanceException.message (
                        "X.224",
                        "13.12.4",
                        "Invalid parameter (0x" + Integer.toHexString (parameterCode) + ")"
                    ) + "\n" ;
            }
            // Pre-increment makes the label and the next lookup both use the new index.
            offset = getParamOffset (++paramNum) ;
        }
        return retval ;
    }

    /** Gets the length indicator of this TPDU.
        @return The length indicator in bytes, not including the LI field itself
        or the user data
    */
    public int getLengthIndicator () {
        return li ;
    }

    // #### WARNING this doesn't set a reasonable limit to the parameter number
    protected int getParamOffset (int parameterNumber) {
        // -1 means this TPDU type has no variable part, so no parameters are returned.
        if (variablePos == -1) return -1 ;
        int offset = variablePos ;
        for (int count = 0 ; count < parameterNumber ; count++) {
            // Skip the value, then the code and length bytes. From variablePos 7, a first
            // parameter of length 1 puts the next at 10.
            offset += data [offset + 1] & 0xff ;   // ...- advance by parameterLength
            offset += 2 ;        // ...- allow for parameter code and parameter length field
            // The walk stops once the computed start lies more than variableLen bytes beyond
            // variablePos.
            if (offset - variablePos > variableLen) return -1 ;
        }
        return offset ;
    }

    /** Gets the TPDU code of this object.
        @return The TPDU code
    */
    public int getTpduCode () {
        return tpduCode ;
    }

    /** Gets a string representation of the type of TPDU handled by this object.
        @return The name of the TPDU
    */
    public String getTpduName () {
        return tpduName ;
    }

    /** Get the user data from a DT TPDU
        @return A byte array containing the user data
    */
    public byte[] getUserData () {
        // Non-DT TPDUs keep userDataLen at -1 and get an empty array, never null. An empty DT gets
        // one too.
        if (userDataLen <= 0) return new byte[0] ;
        byte[] retval = new byte[userDataLen] ;
        System.arraycopy (data, userDataPos, retval, 0, userDataLen) ;
        return retval ;
    }

    /** Checks to see whether the NR/EOT field of this DT TPDU contains
        the EOT bit.
        @throw ConformanceException if this TPDU is not a DT TPDU
    */
    public boolean isEOT () throws ConformanceException {
        // nreot stays -1 for every type except DT.
        if (nreot == -1) throw new ConformanceException ("X.224", "13", "EOT field only valid for DT TPDU") ;
        if ((nreot & 0x80) != 0) return true ;
        return false ;
    }

    /** Main method - presently used for testing only
        @param args Ignored
    */
    public static void main (String[] args)  {
        logger.info ("Main code for TPDU class") ;
        try {
            // LI 1 with code 0 matches no TPDU code, so the constructor throws and the catch below
            // logs it.
            new TPDU (new byte[] {1, 0}, 0, 2) ;
            logger.info ("created new tpdu ok") ;
        }
        catch (Exception ex) {
            logger.info ("failed to create TPDU : " + ex.getMessage()) ;
        }
    }

}
