/*
 * Holds fixed message texts as public static final String constants, so that any class reporting a
 * missing tag, a short or mismatched length, an absent address part or a bad value can share the
 * same wording.
 */
package com.prinonia.ui;

/**
 * Error message string constants.
 */
public class ErrorMessages
{
  public static final String setTagMissing = "SET tag missing" ;
  public static final String seqTagMissing = "SEQUENCE tag missing" ;

  public static final String noPresentationAddress =
                                       "Cannot locate PresentationAddress" ;

  public static final String noNAddress = "Cannot locate nAddress component" ;
  public static final String lengthMismatch = "Encoded length does not match length of supplied array" ;
  public static final String streamTooSmall = "Octet stream is not long enough" ;

  public static final String noAccessPoint = "Cannot locate AccessPoint structure" ;
  public static final String missingEnumTag = "LBER_ENUM tag missing" ;
  /**
   * Ends with a colon and a space, so the name of the tag can be concatenated straight after it.
   */
  public static final String missingExpectedTag = "Missing expected tag : " ;

  public static final String nullInetAddress = "No InetAddress available" ;

  /**
   * Paired with the next message, these cover both sides of a master count other than one.
   */
  public static final String tooManyMasters = "More than one 'master' AccessPoint supplied" ;
  public static final String tooFewMasters = "No 'master' AccessPoint supplied" ;

  public static final String noAeTitle = "Cannot locate ae-title" ;

  public static final String fieldNotFound = "Requested field not present" ;
  public static final String itemRequired = "Requested item cannot be removed" ;

  /**
   * Like the missing-tag text, this ends in a colon and a space so the offending value can follow.
   */
  public static final String invalidValue = "Invalid value found : " ;
  public static final String badParams = "Bad construction parameters" ;
}
