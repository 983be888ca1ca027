package com.prinonia.snooper;

/** This exception is thrown when a test or conversation violates a
 * a given internet standard (RFC).
 *
 */
public class ConformanceException extends Exception {

    /** Create an exception containing a message string */
    public ConformanceException (String message) {
        super (message);
    }

    /** Create an exception containing a complete message */
    public ConformanceException (String standard, String section,
                                                    String reason) {
        super (message (standard, section, reason));
    }

    /**
     * Builds the text with a section sign: ("X", "4.1", "bad tag") gives "*** Violation of X § 4.1
     * : bad tag ***".
     */
    public static String message (String standard, String section,
                                    String reason) {
        return ("*** Violation of " + standard + ' ' + '\u00A7' +
            section + " : " + reason + " ***");
    }
}
