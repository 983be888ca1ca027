package com.prinonia.asn;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.math.BigInteger;

/** Assorted utility functions for encoding and decoding
 *  BER data.
 */

public class BerUtilities {
  private final static String moduleVersion = "1.0" ;

  public final static byte LBER_SEQUENCE        = (byte)0x30 ;
  public final static byte LBER_SET             = (byte)0x31 ;
  public final static byte LBER_BOOLEAN         = (byte)0x01 ;
  public final static byte LBER_INTEGER         = (byte)0x02 ;
  public final static byte LBER_BITSTRING       = (byte)0x03 ;
  public final static byte LBER_OCTETSTRING     = (byte)0x04 ;
  public final static byte LBER_NULL            = (byte)0x05 ;
  public final static byte LBER_ENUMERATED      = (byte)0x0A ;
  public final static byte LBER_CLASS_UNIVERSAL = (byte)0x00 ;
  public final static byte LBER_CLASS_APPLICATION
			        = (byte)(~0xbf) ;
  public final static byte LBER_CLASS_CONTEXT   = (byte)(~0x7f) ;
  public final static byte LBER_CLASS_PRIVATE   = (byte)(~0x3f) ;
  public final static byte LBER_OID             = (byte)0x06 ;
  public final static byte LBER_PRINTABLESTRING = (byte)0x13 ;
  public final static byte LBER_CONSTRUCTED     = (byte)0x20 ;


  /** Appends BER encoded data to a SET or SEQUENCE.<br>
   *  <b>This method does not check the type of the
   *    target field.</b><br>
   *  The returned field is contextually incorrect if you
   *  do not know the correct object type of setOrSequence.
   *  @param setOrSequence a byte array containing a BER
   *    encoded SET or SEQUENCE.
   *  @param dataToAppend Additional data to append to that
   *    field.
   *  @return the new SET/SEQUENCE field with the 
   *  dataToAppend appended to it.
   */
  public final static byte [] appendToSetOrSequence(
                  byte [] setOrSequence,
                  byte [] dataToAppend) {
    int newLength = getLengthField(setOrSequence,0)
		  + dataToAppend.length ;
    byte [] newData = new byte[newLength] ;
    System.arraycopy(setOrSequence, dataOffset(setOrSequence,0),
              newData, 0, getLengthField(setOrSequence,0)) ;
    System.arraycopy(dataToAppend,0,
	             newData,getLengthField(setOrSequence,0),
		     dataToAppend.length) ;
    return buildTLV(setOrSequence[0],newData) ;
  }

  /** Converts an integer value to a <b>length</b> field.<br>
   *  Note this does <b>not</b> create any other field, simply
   *  the length field.
   */
  public final static byte [] buildLengthBytes(int val) {
    if (val < 0x80)
      return new byte[]{ (byte)val } ;
    byte b1 = (byte)((val & 0xff000000) >> 24),
         b2 = (byte)((val & 0x00ff0000) >> 16),
         b3 = (byte)((val & 0x0000ff00) >> 8),
         b4 = (byte)((val & 0x000000ff)) ;
    byte lengthByteCount = 2 ;
    byte initialLengthByte = (byte)0x81 ;
    if ( b1!=0 ) {
      lengthByteCount = 5 ;
      initialLengthByte = (byte)0x84 ;
    } else if ( b2!=0 ) {
      lengthByteCount = 4 ;
      initialLengthByte = (byte)0x83 ;
    } else if ( b3!=0 ) {
      lengthByteCount = 3 ;
      initialLengthByte = (byte)0x82 ;
    }
    byte [] retval = new byte[lengthByteCount] ;
    retval[0] = initialLengthByte ;
    if ( lengthByteCount > 4 )
      retval[1] = b1 ;
    if ( lengthByteCount > 3 )
      retval[lengthByteCount - 3] = b2 ;
    if ( lengthByteCount > 2 )
      retval[lengthByteCount - 2] = b3 ;
    retval[lengthByteCount - 1] = b4 ;
    return retval ;
  }

  /** Converts a valid BER type ID and some data
   *  to a BER field.
   *  @param type the BER type.
   *  @param value the value.
   *  @return the converted BER field.
   *  @see #getNextMessage
   */
  public static byte [] buildTLV(byte type, byte [] value) {
    byte [] lengthDesc = buildLengthBytes(value.length) ;
    byte [] retval = new byte[
      1 + lengthDesc.length + value.length] ;
    int pos = 0 ;
    retval[pos] = type ;
    pos++ ;
    System.arraycopy(lengthDesc,0,retval,pos,
		     lengthDesc.length) ;
    pos += lengthDesc.length ;
    System.arraycopy(value,0,retval,pos,
	             value.length) ;
    return retval ;
  }

  /** Prints a two character hexadecimal string
   *  representation of a single byte.
   */
  public final static String byteToHex(byte val) {
    int sval = val & 255 ;
    String retval = Integer.toString(sval,16) ;
    if ( retval.length() == 1 )
      retval = new StringBuffer("0").append(retval).toString() ;
    return retval.toUpperCase() ;
  }

  public final static int hexToByte(byte val) {
    if ( val >= 'A' && val <= 'F' )
      return (val - 'A') + 0x0a ;
    if ( val >= 'a' && val <= 'f' )
      return (val - 'a') + 0x0a ;
    if ( val >= '0' && val <= '9' )
      return (val - '0') ;
    return 0 ;
  }

  /** Returns the byte offset of the data portion
   *  of a field.
   *  @param val a BER field
   */
  public final static int dataOffset(byte [] val, int pos) {
    int lengthType = val[pos+1] & 0xff ;
    if ( lengthType < 0x80 )
      return pos+2 ;
    int lengthLength = lengthType - 0x80 ;
    return pos+lengthLength+2 ;
  }

  public static void dump(byte [] data, PrintStream ps) {
    ps.println("Raw data :") ;
    for ( int i=0 ; i<data.length ; i++ ) {
      ps.print("["+byteToHex((byte)i)+"] = "
	       +byteToHex(data[i])+" | ") ;
      if ( i%8 == 7 )
	ps.println() ;
    }
    ps.println() ;
    ps.println("Decoded data:") ;
    dumpTLV(ps,data,0,0) ;
    ps.println() ;
  }

  private static void dumpTLV(PrintStream ps, 
		       byte [] data, int pos, int depth) {
    try {
      byte type = data[pos] ;
      int length = getLengthField(data,pos) ;
      int dataPos = dataOffset(data,pos) ;
      // if the entry data is primitive...
      if ( (type & LBER_CONSTRUCTED) == 0 ) {
	int i ;
	for ( i=0 ; i<depth ; i++ )
	  ps.print(" ") ;
	ps.print("tag : 0x"+byteToHex(type)) ;
	switch(type) {
	case LBER_ENUMERATED:
	  ps.print(" (LBER_ENUMERATED)") ;
	  break ;
	case LBER_PRINTABLESTRING:
	  ps.print(" (LBER_PRINTABLESTRING)") ;
	  break ;
	case LBER_OCTETSTRING:
	  ps.print(" (LBER_OCTETSTRING)") ;
	  break ;
	case LBER_NULL:
	  ps.print(" (LBER_NULL)") ;
	  break ;
	case LBER_OID:
	  ps.print(" (LBER_OID)") ;
	  break ;
	case LBER_BOOLEAN:
	  ps.print(" (LBER_BOOLEAN)") ;
	  break ;
	case LBER_INTEGER:
	  ps.print(" (LBER_INTEGER)") ;
	  break ;
	case LBER_BITSTRING:
	  ps.print(" (LBER_BITSTRING)") ;
	  break ;
	default:
	  byte tagNumber = (byte)(type & (byte)0x1f) ;
	  byte classCode = (byte)(type & (byte)0xc0) ;
	  if ( classCode == LBER_CLASS_APPLICATION )
	    ps.print(" APPLICATION") ;
	  if ( classCode == LBER_CLASS_CONTEXT )
	    ps.print(" CONTEXT") ;
	  if ( classCode == LBER_CLASS_UNIVERSAL )
	    ps.print(" UNIVERSAL") ;
	  if ( classCode == LBER_CLASS_PRIVATE )
	    ps.print(" PRIVATE") ;
	  ps.print("["+tagNumber+"] primitive") ;
	  break ;
	}
	ps.println(", length = "+length) ;
	for ( i=0 ; i<depth ; i++ )
	  ps.print(" ") ;
	ps.print("value = ") ;
	switch(type) {
	case LBER_BOOLEAN:
	  ps.println(getInteger(data,pos) != 0) ;
	  break ;
	case LBER_ENUMERATED:
	case LBER_INTEGER:
	  ps.println(getInteger(data,pos)) ;
	  break ;
	case LBER_PRINTABLESTRING:
	case LBER_OCTETSTRING:
	  ps.println(
	    "\""+getString(data,pos)+"\"") ;
	  break ;
	default: 
	  ps.println("<not decoded>") ;
	  break ;
	}
	for ( i=0 ; i<depth ; i++ )
	  ps.print(" ") ;
	ps.println("bytes = ") ;
	for ( i=0 ; i<depth ; i++ )
	  ps.print(" ") ;
	int cnt ;
	for ( cnt=0 ; cnt<length ; cnt++ ) {
	  ps.print("["+byteToHex((byte)cnt)+"] = "
		 +byteToHex(data[cnt+dataPos])+" | ") ;
	  if ( cnt%8 == 7 ) {
	    ps.println() ;
	    for ( i=0 ; i<depth ; i++ )
	      ps.print(" ") ;
	  }
	}
      // end of primitive if clause
      } else {
	int i ;
	for ( i=0 ; i<depth ; i++ )
	  ps.print(" ") ;
	byte classCode = (byte)(type & (byte)0xc0) ;
	byte tagNumber = (byte)(type & (byte)0x1f) ;
	if ( classCode == LBER_CLASS_UNIVERSAL ) 
	  switch (type) {
	  case LBER_SEQUENCE:
	    ps.print("LBER_SEQUENCE") ;
	    break ;
	  case LBER_SET:
	    ps.print("LBER_SET") ;
	    break ;
	  default:
	    ps.print("UNIVERSAL["+tagNumber+"]") ;
	  }
	if ( classCode == LBER_CLASS_APPLICATION )
	  ps.print("APPLICATION["+tagNumber+"]") ;
	if ( classCode == LBER_CLASS_CONTEXT )
	  ps.print("CONTEXT["+tagNumber+"]") ;
	if ( classCode == LBER_CLASS_PRIVATE )
	  ps.print("PRIVATE["+tagNumber+"]") ;
	ps.println(
	  ", length = "+getLengthField(data,pos)+" :") ;
	int length2 = getComponentLength(data,pos) ;
	int max = length2+pos-1 ;
	int p = dataOffset(data,pos) ;
	while ( p < max ) {
	  dumpTLV(ps,data,p,depth+1) ;
	  ps.println() ;
	  p += getComponentLength(data,p) ;
	}
      }
    }
    catch (Exception e) { }
  }

  /** Encodes any value as an APPLICATION_SPECIFIC field.<br>
   *  Wraps the given value in a new BER field according
   *  to the following scheme:
   *  <pre>
   *      [[application (tag), constructed] value)
   *  </pre>
   */
  public final static byte [] encodeApplicationSpecific(
		  byte [] value, byte tag, boolean constructed) {
    byte typeFlags = LBER_CLASS_APPLICATION ;
    typeFlags |= (tag & (byte)0x1f) ;
    if ( constructed )
      typeFlags |= LBER_CONSTRUCTED ;
    return buildTLV(typeFlags,value) ;
  }

  /** Encodes any value as a CONTEXT_SPECIFIC field.<br>
   *  Wraps the given value in a new BER field according
   *  to the following scheme:
   *  <pre>
   *      [[context (tag), constructed] value)
   *  </pre>
   */
  public final static byte [] encodeContextSpecific(
		  byte [] value, byte tag, boolean constructed) {
    byte typeFlags = LBER_CLASS_CONTEXT ;
    typeFlags |= (tag & (byte)0x1f) ;
    if ( constructed )
      typeFlags |= LBER_CONSTRUCTED ;
    return buildTLV(typeFlags,value) ;
  }

  public final static byte [] encodeEnumerated(long val) {
    byte [] retval = encodeInteger(val) ;
    retval[0] = LBER_ENUMERATED ;
    return retval ;
  }

  /** Encodes an integer value (of any size) into
   *  a BER INTEGER field.
   */
  public final static byte [] encodeInteger(long val) {
    BigInteger bigVal = new BigInteger(Long.toString(val)) ;
    byte [] valArray = bigVal.toByteArray() ;
    return buildTLV(LBER_INTEGER,valArray) ;
  }

  /** Encodes a string as an OCTET STRING field.
   */
  public final static byte [] encodeOctetString(
                String val) {
    byte [] valArray = val.getBytes() ;
    return buildTLV(LBER_OCTETSTRING, valArray) ;
  }

  public final static byte [] encodeHexString(
		String val) {
    byte [] valArray = val.getBytes() ;
    byte [] newArray = new byte[val.length() / 2] ;
    int pos = 0 ;
    int cnt ;
    for ( cnt=0 ; cnt<val.length() ; cnt+=2 ) {
      int newByte = 
	hexToByte(valArray[cnt]) * 0x10 + 
	hexToByte(valArray[cnt+1]) ;
      newArray[pos++] = (byte)newByte ;
    }
    return buildTLV(LBER_OCTETSTRING, newArray) ;
  }

  public final static byte [] encodeRfcString(
		String val) {
    final String rfcString = val ;
    String hostName = rfcString ;
    // create the fixed prefix definition
    final byte [] osak__rfc1006_prefix =
      new byte[]{ (byte)'T', (byte)0, (byte)'r',
              (byte)0x87, 0x22, LBER_BITSTRING }  ;
    byte [] newArray = new byte[15] ;
    int pos = 0 ;
    System.arraycopy(osak__rfc1006_prefix, 0, 
		     newArray, 0, osak__rfc1006_prefix.length) ;
    String portString ;
    int portPos = rfcString.indexOf('+') ;
    if ( portPos < 0 )
      portPos = rfcString.indexOf(':') ;
    if ( portPos >= 0) {
      portString = hostName.substring(portPos+1) ;
      hostName = hostName.substring(0,portPos) ;
      while ( portString.length() < 5) 
        portString = new StringBuffer("0")
		.append(portString).toString() ;
      int cnt ;
      boolean indexHigh = false ;
      byte tmpByte = 0 ;
      for ( cnt = 0 ; cnt < 5 ; cnt++ ) {
        if ( ! indexHigh ) {
	  tmpByte = (byte)hexToByte((byte)portString.charAt(cnt)) ;
          indexHigh = true ;
        } else {
	  newArray[12+(cnt/2)] =
	    (byte)((tmpByte << 4) +
        	hexToByte((byte)portString.charAt(cnt))) ;
          indexHigh = false ;
        }
      }
      // the fifth digit goes into the upper 4 bits
      // of the last byte.
      newArray[14] = (byte)(tmpByte<<4) ;
    } else {
      int cnt ;
      for ( cnt=0 ; cnt<3 ; cnt++ )
        newArray[12+cnt] = 0 ;
    }
    // append the IP address given in dot format:
    // each component is padded to 3 digits and the
    // digits are stored as packed nibbles.
    int cnt ;
    pos = 6 ;
    byte tmpByte = 0 ;
    boolean indexHigh = false ;
    for ( cnt = 0 ; cnt<4 ; cnt++ ) {
      String thisPart = null ;
      int dotPos = hostName.indexOf('.') ;
      if ( dotPos >= 0 ) {
	thisPart = hostName.substring(0,dotPos) ;
	hostName = hostName.substring(dotPos+1) ;
      } else {
	thisPart = hostName ;
	hostName = null ;
      }
      while ( thisPart.length() < 3 )
        thisPart = new StringBuffer("0")
	     .append(thisPart).toString() ;
      int cnt2 ;
      for ( cnt2=0 ; cnt2<3 ; cnt2++ ) {
        if ( ! indexHigh ) {
	  tmpByte = (byte)hexToByte((byte)thisPart.charAt(cnt2)) ;
          indexHigh = true ;
        } else {
	  newArray[pos] =
	    (byte)((tmpByte << 4) +
        	hexToByte((byte)thisPart.charAt(cnt2))) ;
          pos++ ;
          indexHigh = false ;
        }
      }
    }
    return buildTLV(LBER_OCTETSTRING, newArray) ;
  }

  /** Encodes a string as a PRINTABLE STRING field.
   */
  public final static byte [] encodePrintableString(
                String val) {
    byte [] valArray = val.getBytes() ;
    return buildTLV(LBER_PRINTABLESTRING,valArray) ;
  }

  /** Takes a byte array already suitably encoded in
   *  a BER format and encapsulates it in a BER
   *  SEQUENCE field.
   */
  public final static byte [] encodeSequence(byte [] val) {
    return buildTLV(LBER_SEQUENCE,val) ;
  }

  /** Takes a byte array already suitably encoded in
   *  a BER format and encapsulates it in a BER
   *  SET field.
   */
  public final static byte [] encodeSet(byte [] val) {
    return buildTLV(LBER_SET,val) ;
  }

  /** Generates a byte stream for transmission.<br>
   *  This is the inverse function to getNextMessage.<br>
   *  You pass <b>all</b> the information and it generates
   *  an array containing the resulting byte stream.
   *  @param data the data to use.
   *  @param start the offset in the data of the first byte to use.
   *  @param dataLength the amount of data to use from the byte array.
   *  @param addBytes the additional #00 bytes to append to the 
   *    end of the original data to pad out the end.
   *  @param berType the BER type to use as a header for the data.
   *  @see #getNextMessage
   */                     
  public final static byte [] generateStream(
                        byte [] data, int start, int dataLength,
			int addBytes, byte berType) {
    int length = dataLength + addBytes ;
    byte [] sizeBytes = buildLengthBytes(length) ;
    length += sizeBytes.length ;
    length++ ;
    byte [] streamData = new byte[length] ;
    int pos = 0 ;
    streamData[pos++] = berType ;
    int cnt ;
    for ( cnt = 0 ; cnt<sizeBytes.length ; cnt++ )
      streamData[pos++] = sizeBytes[cnt] ;
    for ( cnt = 0 ; cnt<dataLength ; cnt++ )
      streamData[pos++] = data[cnt+start] ;
    for ( cnt = 0 ; cnt<addBytes ; cnt++ )
      streamData[pos++] = 0 ;
    return streamData ;
  }

  /** Returns the number of bytes in a component
   *  (i.e. a single TLV or FIELD) at the specified position
   *  in a byte array.<br>
   *  The length of the <b>component</b> is the length
   *  of the header information (type and length) plus
   *  any data octets.
   *  @param data The array to be used.
   *  @param pos The position of the TLV (Type, Length, Value)
   *    within the byte array.
   *  @return the length of the component, -1 on error.
   */
  public final static int getComponentLength(
 		byte [] data, int pos) {
    int length = 0 ;
    int lengthLength ;
    try {
      int lengthType = data[pos+1] & 0xff ;
      if ( lengthType < 0x80 )
        return lengthType + 2 ;
      pos++ ;
      lengthLength = lengthType - 0x80 ;
      if ( lengthLength > 4 )
        return -1 ;
      int l_cnt = 0 ;
      for ( l_cnt = 0 ; l_cnt < lengthLength ; l_cnt++ ) {
        int thisByte = data[l_cnt+pos+1] & 255 ;
        length = length << 8 ;
        length += thisByte ;
      }
    } catch (ArrayIndexOutOfBoundsException e) {
	return -1 ;
    }
    return length+lengthLength+2 ;
  }

  /** Returns the value of the data portion
   *  of an BER encoded integer (TLV) field.
   *  Should only be called on an integer field.
   */
  public final static int getInteger(byte [] data, int pos) {
    int dataOff = dataOffset(data,pos) ;
    int len = getLengthField(data,pos) ;
    int value = 0 ;
    // If the highest order bit is set, the number is 
    // negative so fill the leading bytes with 0xff
    boolean setFF = (data[dataOff] < (byte)0) ;
    if ( setFF ) {
      int pad = 4 - len ;
      int cnt ;
      for ( cnt = 0 ; cnt < pad ; cnt++ ) {
	value = value << 8 ;
	value += 0xff ;
      }
    }
    int cnt ;
    for ( cnt = 0 ; cnt < len ; cnt++ ) {
      value = value << 8 ;
      value += data[dataOff+cnt] & 0xff ;
    }
    return value ;
  }

  /** Returns the length as encoded in a BER length
   *  field.
   */
  public final static int getLengthField(byte [] data, int pos) {
    int lengthType = data[pos+1] & 0xff ;
    if ( lengthType < 0x80 )
      return lengthType ;
    pos++ ;
    int lengthLength = lengthType - 0x80 ;
    int length = 0 ;
    int l_cnt = 0 ;
    for ( l_cnt = 0 ; l_cnt < lengthLength ; l_cnt++ ) {
      int thisByte = data[l_cnt+pos+1] & 0xff ;
      length = length << 8 ;
      length += thisByte ;
    }
    return length ;
  }

  /** Returns the number of components in a constructed
   *  type (i.e. a SET or SEQUENCE) at the specified position.<br>
   *  If this construction is not correctly formed, this method
   *  may throw an exception.
   *  @param data the array containing the data
   *  @param pos the position of the entry to test within the
   *    data array.
   *  @return the number of components on success, -1 if the
   *    type is not complete (i.e. if more data need to be read 
   *    from the stream to find all the components).
   */
  public final static int getMemberCount(byte [] data, int pos) {
    int totalLength = pos + getComponentLength(data,pos) ;
    if ( totalLength > data.length )
      return -1 ;
    int retval = -1 ;
    int p = dataOffset(data,pos) ;
    while ( p <= totalLength ) {
      if ( p == totalLength ) {
        retval++ ;
        break ;
      }
      int length2 = getComponentLength(data,p) ;
      p += length2 ;
      retval++ ;
    }
    return retval ;
  }

  /** Returns the string handled by a BER encoded
   *  string entry.<br>
   *  Both OCTET STRING and PRINTABLE STRING types are
   *  handled correctly.<br>
   *  If this method is used on another BER type, the
   *  resulting string will appear very odd (if not 
   *  completely unusable).
   */
  public final static String getString(byte [] data, int pos) {
    int dataOff = dataOffset(data,pos) ;
    int len = getLengthField(data,pos) ;
    return new String(data,dataOff,len) ;
  }

  public static void main(String [] argv) {
    int tests = 0 ;
    int good = 0 ;
    boolean passed = true ;
    String testName = "" ;
    tests ++ ;
    // test decoding of integers.
    testName = "'positive LBER_INTEGER'" ;
    byte [] val1 = new byte[]{ LBER_INTEGER, 1, 100 } ;
    try {
      int res = getInteger(val1,0) ; 
      if ( res == 100 ) 
        good++ ;
      else System.out.println("Test "+testName+" failed, "+
        "returned "+res+" instead of 100") ;
    } catch ( Exception e ) {
      System.out.println("Error in test "+testName+": "+e) ;
    }
    tests ++ ;
    // test decoding of negative integers.
    testName = "'negative LBER_INTEGER'" ;
    byte [] val2 = new byte[]{ LBER_INTEGER, 1, (byte)-100 } ;
    try {
      int res = getInteger(val2,0) ; 
      if ( res == -100 ) 
        good++ ;
      else System.out.println("Test "+testName+" failed, "+
        "returned "+res+" instead of -100") ;
    } catch ( Exception e ) {
      System.out.println("Error in test "+testName+": "+e) ;
    }
    // test decoding of strings
    tests ++ ;
    testName = "'encoding of a String'" ;
    byte [] val3 = new byte[]{ LBER_OCTETSTRING, 5, 
	65, 66, 67, 68, 69 } ;
    String str = "ABCDE" ;
    try { 
      String res = getString(val3,0) ; 
      if ( res.equals(str) ) 
        good++ ;
      else System.out.println("Test "+testName+" failed, "+
        "returned "+res+" instead of "+str) ;
    } catch ( Exception e ) {
      System.out.println("Error in test "+testName+": "+e) ;
    }
    // try to encode them again
    tests ++ ;
    passed = true ;
    testName = "'test encodeInteger() [1]'" ;
    byte [] sample = new byte[]{ LBER_INTEGER, 2, 1, (byte)0x85 } ;
    try {
      byte [] res = encodeInteger(389) ;
      if ( res.length == sample.length ) {
	int cnt ;
	for ( cnt = 0 ; cnt<res.length ; cnt++ )
	  if ( sample[cnt] != res[cnt] ) {
	    passed = false ;
	    System.out.println("Test "+testName+" failed, "+
	      "data mismatch") ;
	  }
      } else {
	passed = false ;
        System.out.println("Test "+testName+" failed, "+
          "length mismatch") ;
      }
    } catch ( Exception e ) {
      passed = false ;
      System.out.println("Error in test "+testName+": "+e) ;
    }
    if ( passed )
      good++ ;

    passed = true ;
    tests++ ;
    testName = "'test encodeInteger() [2]'" ;
    try {
      int cnt ;
      for ( cnt = -10000 ; cnt<10000 ; cnt+=100 ) {
        byte [] res = encodeInteger(cnt) ;
        int hits = getInteger(res,0) ;
	if ( hits != cnt ) {
	  passed = false ;
          System.out.println("Test "+testName+" failed, "+
            "read "+hits+" instead of "+cnt) ;
        }
      }
    }
    catch ( Exception e ) {
      passed = false ;
      System.out.println("Error in test "+testName+": "+e) ;
    }
    if ( passed )
      good++ ;

    tests ++ ;
    testName = "'test encodeOctetString() [1]'" ;
    String sample2 = "This is a test string" ;
    try {
      byte [] res = encodeOctetString(sample2) ;
      String hits = getString(res,0) ;
      if ( hits.equals(sample2) )
        good++ ;
      else System.out.println("Test "+testName+" failed, "+
            "read "+hits+" instead of "+sample2) ;
    }
    catch ( Exception e ) {
      System.out.println("Error in test "+testName+": "+e) ;
    }
    tests++ ;
    testName = "'test encodeContextSpecific'" ;
    passed = true ;
    sample = new byte[]{ (byte)0xA0, 4, LBER_INTEGER, 2, 1, (byte)0x85 } ;
    try {
      byte [] res = encodeInteger(389) ;
      res = encodeContextSpecific(res,(byte)0,true) ;
      if ( res.length == sample.length ) {
	int cnt ;
	for ( cnt = 0 ; cnt<res.length ; cnt++ )
	  if ( sample[cnt] != res[cnt] ) {
	    passed = false ;
	    System.out.println("Test "+testName+" failed, "+
	      "data mismatch") ;
	  }
      } else {
	passed = false ;
        System.out.println("Test "+testName+" failed, "+
          "length mismatch") ;
      }
    } catch ( Exception e ) {
      System.out.println("Error in test "+testName+": "+e) ;
      passed = false ;
    }
    if ( passed )
      good++ ;
    tests++ ;
    testName = "'test encodeApplicationSpecific'" ;
    passed = true ;
    sample = new byte[]{ (byte)0x64, 5, LBER_OCTETSTRING, 3,
			  'A', 'B', 'C' } ;
    try {
      byte [] res = encodeOctetString("ABC") ;
      res = encodeApplicationSpecific(res,(byte)4,true) ;
      if ( res.length == sample.length ) {
	int cnt ;
	for ( cnt = 0 ; cnt<res.length ; cnt++ )
	  if ( sample[cnt] != res[cnt] ) {
	    passed = false ;
	    System.out.println("Test "+testName+" failed, "+
	      "data mismatch") ;
	  }
      } else {
	passed = false ;
        System.out.println("Test "+testName+" failed, "+
          "length mismatch") ;
      }
    } catch ( Exception e ) {
      System.out.println("Error in test "+testName+": "+e) ;
      passed = false ;
    }
    if ( passed )
      good++ ;

    tests++ ;
    testName = "'test encodeSet()'" ;
    sample2 = "This is a test string" ;
    int sample3 = 12345 ;
    try {
      byte [] res = encodeSet(
		encodeContextSpecific(
		 encodeOctetString(sample2),
		(byte)1,true)) ;
      res = appendToSetOrSequence(res,
	      encodeContextSpecific(
		encodeInteger(sample3),
		(byte)2,true)) ;
      int pos = dataOffset(res,0) ;
      int tPos = tagOffset(res,(byte)0xA1,pos) ;
      tPos = dataOffset(res,tPos) ;
      String hits = getString(res,tPos) ;
      tPos = tagOffset(res,(byte)0xA2,pos) ;
      tPos = dataOffset(res,tPos) ;
      int intHits = getInteger(res,tPos) ;
      if ( intHits == sample3 && hits.equals(sample2) )
        good++ ;
      else System.out.println("Test "+testName+" failed, "+
            "read "+hits+", "+intHits+" instead of "+
            sample2+", "+sample3) ;
    }
    catch ( Exception e ) {
      System.out.println("Error in test "+testName+": "+e) ;
    }
    System.out.print("Test of BerUtilities "+moduleVersion+"  ") ;
    if ( tests == good )
      System.out.println("All "+good+" tests passed.") ;
    else System.out.println(
	"**** Only "+good+" tests out of "+tests+" passed ****") ;
  }

  /** Returns the byte offset of the start of a TLV component
   *  within a byte array.<br>
   *  If the data has become mixed or is incorrect, this method
   *  may throw exceptions.
   *  @param data a byte array containing a BER stream.
   *  @param type the BER type to search for.
   *  @param pos the start offset in the data to use.
   *  @return the offset in the data of the type after the 
   *    starting point given by pos or -1 on an error.
   */
  public final static int tagOffset(byte [] data, byte type, int pos) {
    if ( pos >= data.length )
      return -1 ;
    do {
      if ( data[pos] == type )
        return pos ;
      pos = pos + getComponentLength(data,pos) ;
    } while( pos < data.length ) ;
    return -1 ;
  }

  /** Helper method. Reads one complete BER encoded
   *  message from any InputStream.
   *  @see #generateStream
   */
  public static byte [] getNextMessage(InputStream inStream) 
      throws IOException {
    byte [] retval = null ;
    // assume we need at most 9 bytes of data to locate the
    // length of the data.
    byte [] testData = new byte[9] ;
    // read the "Type" and the length type
    // readFully waits for bytes that arrive in several reads and
    // throws EOFException if the stream ends first
    DataInputStream dataStream = new DataInputStream(inStream) ;
    dataStream.readFully(testData,0,2) ;
    int read = 2 ;
    try {
      if ( testData[1] < 0 ) {
	// the length is encoded in the long form
	// (i.e. more than one byte is used for length)
	int len = testData[1] + 128 ;
	dataStream.readFully(testData,2,len) ;
	read += len ;
      }
      int len = getLengthField(testData, 0) ;
      // create a new array of correct size
      retval = new byte[read + len] ;
      System.arraycopy(testData, 0, retval, 0, read) ;
      // now read until all the data are read...
      dataStream.readFully(retval,read,len) ;
    }
    catch ( ArrayIndexOutOfBoundsException e ) {
      throw new IOException(e.getMessage()) ;
    }
    return retval ;
  }
  
}
