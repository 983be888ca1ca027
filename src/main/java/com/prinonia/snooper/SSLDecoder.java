/*
 * Reassembles a byte stream of captured SSLv2, SSLv3 or TLS traffic into whole records and prints
 * a readable breakdown of each one. decodeData appends each chunk to a shared buffer and calls
 * checkForCompleteMessage, which picks one record parser from the first buffered byte. While its
 * record is incomplete, a parser returns false and leaves the buffer untouched. Once the record is
 * complete, it prints it, keeps only the bytes after it and returns true so the next record is
 * tried. Handshake records are split into handshake messages, and each goes to a helper for its
 * type that reads fields at fixed offsets from the message header. Bytes matching no known record
 * type are tried as LDAP, then as generic ASN.1, then dumped as hex, and then discarded.
 */
package com.prinonia.snooper;

import com.prinonia.asn.BerUtilities;
import com.prinonia.asn.Oid;
import com.prinonia.asn.X509Certificate;
import com.prinonia.util.PrinoniaLogHandler;

import java.io.ByteArrayOutputStream;
import java.util.logging.Logger;

import sun.security.x509.X509CertImpl;

/**
 * Each instance keeps one buffer of unconsumed bytes, and both decodeData overloads are
 * synchronized on the instance, so chunks are appended and parsed one at a time. Bytes from
 * different streams fed to one instance would interleave in that buffer and lose their record
 * boundaries. Output goes through the inherited displayMessage, headed by the inherited timestamp
 * and decoderName.
 */
public class SSLDecoder extends Decoder {

  /**
   * Reported by getVersion with a leading "V", giving "V1.0".
   */
  private static final String moduleVersion = "1.0";
  /**
   * Used only when the fallback certificate decoder throws, to log the exception.
   */
  private static Logger logger = PrinoniaLogHandler.getLogger();

  /**
   * Only the starting capacity of the buffer; ByteArrayOutputStream grows as needed, so larger
   * records still buffer whole.
   */
  public static final int initialCacheSize = 8192;

  /**
   * Holds bytes received but not yet consumed. Every parser relies on its first byte being the
   * first byte of a record. After a record is consumed, the buffer is reset and refilled with just
   * the trailing bytes, which keeps that true.
   */
  protected ByteArrayOutputStream cache = null;


  // constants for SSL V2
  public static final byte SSLV2_HANDSHAKE_PROTOCOL = (byte)0x80;

  // constants for SSL V3 message types (actually protocols)
  public static final byte SSL3_RT_CHANGE_CIPHER_SPEC = (byte)0x14;
  public static final byte SSL3_RT_ALERT              = (byte)0x15;
  public static final byte SSL3_RT_HANDSHAKE          = (byte)0x16;
  public static final byte SSL3_RT_APPLICATION_DATA   = (byte)0x17;

  // constants for SSL V3 alert codes
  public static final byte SSL3_AL_WARNING  = (byte)1;
  public static final byte SSL3_AL_FATAL    = (byte)2;
  /**
   * Matched in parseSSL3Alert against the second body byte of a plaintext alert; the TLS1_AD
   * values below share the same switch.
   */
  public static final byte SSL3_AD_CLOSE_NOTIFY            = (byte)0;
  public static final byte SSL3_AD_UNEXPECTED_MESSAGE      = (byte)10;
  public static final byte SSL3_AD_BAD_RECORD_MAC          = (byte)20;
  public static final byte SSL3_AD_DECOMPRESSION_FAILURE   = (byte)30;
  public static final byte SSL3_AD_HANDSHAKE_FAILURE       = (byte)40;
  public static final byte SSL3_AD_NO_CERTIFICATE          = (byte)41;
  public static final byte SSL3_AD_BAD_CERTIFICATE         = (byte)42;
  public static final byte SSL3_AD_UNSUPPORTED_CERTIFICATE = (byte)43;
  public static final byte SSL3_AD_CERTIFICATE_REVOKED     = (byte)44;
  public static final byte SSL3_AD_CERTIFICATE_EXPIRED     = (byte)45;
  public static final byte SSL3_AD_CERTIFICATE_UNKNOWN     = (byte)46;
  public static final byte SSL3_AD_ILLEGAL_PARAMETER       = (byte)47;

  // constants for SSL V3 message types
  public static final byte SSL3_MT_HELLO_REQUEST       = (byte)0;
  public static final byte SSL3_MT_CLIENT_HELLO        = (byte)1;
  public static final byte SSL3_MT_SERVER_HELLO        = (byte)2;
  public static final byte SSL3_MT_CERTIFICATE         = (byte)11;
  public static final byte SSL3_MT_SERVER_KEY_EXCHANGE = (byte)12;
  public static final byte SSL3_MT_CERTIFICATE_REQUEST = (byte)13;
  public static final byte SSL3_MT_SERVER_DONE         = (byte)14;
  public static final byte SSL3_MT_CERTIFICATE_VERIFY  = (byte)15;
  public static final byte SSL3_MT_CLIENT_KEY_EXCHANGE = (byte)16;
  public static final byte SSL3_MT_FINISHED            = (byte)20;

  // constants for SSL V3 certificate types
  public static final byte SSL3_CT_RSA_SIGN         = (byte)1;
  public static final byte SSL3_CT_DSS_SIGN         = (byte)2;
  public static final byte SSL3_CT_RSA_FIXED_DH     = (byte)3;
  public static final byte SSL3_CT_DSS_FIXED_DH     = (byte)4;
  public static final byte SSL3_CT_RSA_EPHEMERAL_DH = (byte)5;
  public static final byte SSL3_CT_DSS_EPHEMERAL_DH = (byte)6;
  /**
   * Out of sequence with the other certificate types: 0x14 is 20 decimal and has its own case in
   * parseV3CertificateRequest.
   */
  public static final byte SSL3_CT_FORTEZZA_DMS     = (byte)0x14;
  public static final byte SSL3_CT_NUMBER           = (byte)7;

  // constants for TLS alerts
  // n.b. TLS recycles many of the SSL V3 alert codes
  public static final byte TLS1_AD_DECRYPTION_FAILED  = (byte)21;
  public static final byte TLS1_AD_RECORD_OVERFLOW    = (byte)22;
  public static final byte TLS1_AD_UNKNOWN_CA         = (byte)48;
  public static final byte TLS1_AD_ACCESS_DENIED      = (byte)49;
  public static final byte TLS1_AD_DECODE_ERROR       = (byte)50;
  public static final byte TLS1_AD_DECRYPT_ERROR      = (byte)51;
  public static final byte TLS1_AD_EXPORT_RESTRICTION = (byte)60;
  public static final byte TLS1_AD_PROTOCOL_VERSION   = (byte)70;
  public static final byte TLS1_AD_INSUFFICIENT_SECURITY = (byte)71;
  public static final byte TLS1_AD_INTERNAL_ERROR     = (byte)80;
  public static final byte TLS1_AD_USER_CANCELLED     = (byte)90;
  public static final byte TLS1_AD_NO_RENEGOTIATION   = (byte)100;


  /**
   * Each row pairs a cipher code written in hex with its display name. SSLv2 codes are three bytes
   * and SSLv3/TLS codes are two bytes padded to six digits. decodeCipherName parses each code with
   * Integer.parseInt(...,16), so the letter case of the hex does not matter. Rows are scanned in
   * order and the first numeric match wins.
   */
  public static final String[][] cipherSuites = {
                 { "000000", "SSL2 NULL-MD5"              }, // SSL2 cipher suites
                 { "010080", "SSL2 RC4-MD5"               },
                 { "020080", "SSL2 EXP-RC4-MD5"           },
                 { "030080", "SSL2 RC2-CBC-MD5"           },
                 { "040080", "SSL2 EXP-RC2-CBC-MD5"       },
                 { "050080", "SSL2 IDEA-CBC-MD5"          },
                 { "060040", "SSL2 DES-CBC-MD5"           },
                 { "060140", "SSL2 DES-CBC-SHA"           },
                 { "0700c0", "SSL2 DES-CBC3-MD5"          },
                 { "0701c0", "SSL2 DES-CBC3-SHA"          },
                 { "080080", "SSL2 RC4-64-MD5"            },
                 { "ff0800", "SSL2 DES-CFB-M1"            },
                 { "ff0810", "SSL2 NULL-MD5"              },
                 { "000001", "SSL3 NULL-MD5"              }, // SSL3/TLS cipher suites
                 { "000002", "SSL3 NULL-SHA"              },
                 { "000003", "SSL3 EXP-RC4-MD5"           },
                 { "000004", "SSL3 RC4-MD5"               },
                 { "000005", "SSL3 RC4-SHA"               },
                 { "000006", "SSL3 EXP-RC2-CBC-MD5"       },
                 { "000007", "SSL3 IDEA-CBC-SHA"          },
                 { "000008", "SSL3 EXP-DES-CBC-SHA"       },
                 { "000009", "SSL3 DES-CBC-SHA"           },
                 { "00000A", "SSL3 DES-CBC3-SHA"          },
                 { "00000B", "SSL3 EXP-DH-DSS-DES-CBC-SHA"},
                 { "00000C", "SSL3 DH-DSS-DES-CBC-SHA"    },
                 { "00000D", "SSL3 DH-DSS-DES-CBC3-SHA"   },
                 { "00000E", "SSL3 EXP-DH-RSA-DES-CBC-SHA"},
                 { "00000F", "SSL3 DH-RSA-DES-CBC-SHA"    },
                 { "000010", "SSL3 DH-RSA-DES-CBC3-SHA"   },
                 { "000011", "SSL3 EXP-EDH-DSS-DES-CBC-SHA"},
                 { "000012", "SSL3 EDH-DSS-DES-CBC-SHA"   },
                 { "000013", "SSL3 EDH-DSS-DES-CBC3-SHA"  },
                 { "000014", "SSL3 EXP-EDH-RSA-DES-CBC-SHA"},
                 { "000015", "SSL3 EDH-RSA-DES-CBC-SHA"   },
                 { "000016", "SSL3 EDH-RSA-DES-CBC3-SHA"  },
                 { "000017", "SSL3 EXP-ADH-RC4-MD5"       },
                 { "000018", "SSL3 ADH-RC4-MD5"           },
                 { "000019", "SSL3 EXP-ADH-DES-CBC-SHA"   },
                 { "00001A", "SSL3 ADH-DES-CBC-SHA"       },
                 { "00001B", "SSL3 ADH-DES-CBC3-SHA"      },
                 { "00001C", "SSL3 FZA-NULL-SHA"          },
                 { "00001D", "SSL3 FZA-FZA-CBC-SHA"       },
                 { "00001E", "SSL3 FZA-RC4-SHA"           },
                 { "000060", "TLS EXP1024-RC4-MD5"        },
                 { "000061", "TLS EXP1024-RC2-CBC-MD5"    },
                 { "000062", "TLS EXP1024-DES-CBC-SHA"    },
                 { "000063", "TLS EXP1024-DHE-DSS-DES-CBC-SHA" },
                 { "000064", "TLS EXP1024-RC4-SHA"        },
                 { "000065", "TLS EXP1024-DHE-DSS-RC4-SHA"},
                 { "000066", "TLS DHE-DSS-RC4-SHA"        } };


  /**
   * Set by the fallback path in parseV3Certificate for each certificate the JDK class rejects, so
   * between calls it holds the last such certificate; no other method reads it.
   */
  private X509Certificate x509 = null;


  /**
   * The buffer must exist before decodeData is first called, since decodeData checks its size
   * immediately.
   */
  public SSLDecoder() {
    cache = new ByteArrayOutputStream(initialCacheSize);
  }


  /**
   * Masks off sign extension so a byte reads as 0 to 255; for example (byte)0x80, which Java holds
   * as -128, becomes 128. Every multi-byte length in this class is built from these values, so
   * using a raw signed byte there would give negative lengths.
   */
  public static int byteToInt(byte byteVal) {
    return byteVal & 0xFF;
  }


  /**
   * Decodes everything buffered so far. Each pass snapshots the buffer, chooses a parser by the
   * record type byte, and repeats while a parser reports that it consumed a record. A parser that
   * needs more bytes returns false, which ends the loop with the buffer unchanged until the next
   * decodeData call appends more.
   */
  protected void checkForCompleteMessage() {

    // Starts true only to satisfy the do-while; each pass overwrites it.
    boolean processedSomething = true;

    do {

      // The SSLv2 parser reads the second byte before any length check of its own, so fewer than
      // two bytes simply wait for more data.
      if (cache.size() < 2) {
        return;
      }

      // A fresh copy on each pass, because the previous parser has rewritten the buffer to hold
      // only the bytes after its record.
      byte[] message = cache.toByteArray();


      // The constants are bytes, so 0x80 is stored as -128 and still matches message[0] directly
      // without masking.
      switch (message[0]) {
        case SSLV2_HANDSHAKE_PROTOCOL    :
          processedSomething = parseSSLV2Handshake(message);
          break;
        case SSL3_RT_CHANGE_CIPHER_SPEC :
          processedSomething = parseSSL3ChangeCipherSpec(message);
          break;
        case SSL3_RT_ALERT :
          processedSomething = parseSSL3Alert(message);
          break;
        case SSL3_RT_HANDSHAKE :
          processedSomething = parseSSL3Handshake(message);
          break;
        case SSL3_RT_APPLICATION_DATA :
          processedSomething = parseSSL3ApplicationData(message);
          break;
        default                          :
          // All buffered bytes are shown below and then dropped from the cache, so later records
          // are decoded again.
          displayMessage(new StringBuffer("\n\n")
                                    .append(getTimestamp())
                                    .append(" : ")
                                    .append(decoderName)
                                    .append("\n").toString());
          // message[0] is appended as a Java byte, so type codes above 0x7F print as negative
          // numbers.
          displayMessage(new StringBuffer("Unrecognized SSL message ( code#")
                                    .append(message[0])
                                    .append(")\n").toString());
          // A result starting with "Error : " is treated as a failed decode, and only then is the
          // next decoder tried.
          String result = LDAPDecoder.decodeLDAPMessage(message);
          if (!result.startsWith("Error : ")) {
            displayMessage(new StringBuffer("Decoding message as LDAP gives: \n")
                                    .append(result).toString());
          }
          else {
            // Second fallback: the whole buffered byte range read as generic ASN.1.
            result = ASN1Decoder.decodeTLV(message,0,message.length,4);
            if (!result.startsWith("Error : ")) {
              displayMessage(new StringBuffer("Decoding message as ASN.1 gives : \n")
                                    .append(result).toString());
            }
            else {
              // Last resort when neither decoder accepted the bytes: every buffered byte as hex.
              displayMessage(new StringBuffer("Message contents : \n")
                                    .append(HexDecoder.hexify(message,message.length,"    ")).toString());
            }
          }
          // Returning false stops the loop here; the bytes shown above are not shown again.
          cache.reset();
          processedSomething = false;
          break;
      } // endswitch

    } while (processedSomething);

  }


  /**
   * Builds the cipher code big-endian from two bytes, or from three when isv2 is set, then looks
   * it up in cipherSuites. For example, SSLv3 bytes 0x00 0x0A give 10, which matches row "00000A"
   * and returns "SSL3 DES-CBC3-SHA". SSLv2 bytes 0x07 0x00 0xC0 give 0x0700C0, "SSL2
   * DES-CBC3-MD5". The lookup ignores isv2, so a two-byte value equal to a three-byte row's code
   * takes that row's name. An unlisted value such as 0x002F returns "Unknown cipher : 0x2f", hex
   * without leading zeros.
   */
  public static String decodeCipherName(byte[] byteArray,int startOffset,boolean isv2) {
    int cipherValue = byteToInt(byteArray[startOffset]);
          cipherValue = (cipherValue * 256) + (byteToInt(byteArray[startOffset + 1]));
    if (isv2) {
      cipherValue = (cipherValue * 256) + (byteToInt(byteArray[startOffset + 2]));
    }
    // Preset so that a value matching no row falls through to this text.
    String cipherName = new StringBuffer("Unknown cipher : 0x")
                                   .append(Integer.toHexString(cipherValue)).toString();
    for (int i = 0;i < cipherSuites.length;i++) {
      // Each row's code is reparsed on every call; the scan is linear over the whole table in the
      // worst case.
      if (cipherValue == Integer.parseInt(cipherSuites[i][0],16)) {
        cipherName = cipherSuites[i][1];
        break;
      }
    }
    return cipherName;
  }


  /**
   * Convenience overload that appends the whole array.
   */
  public synchronized void decodeData(byte[] byteArray) {
    decodeData(byteArray,byteArray.length);
  }


  /**
   * Appends the first length bytes of the chunk and decodes every record that is now complete. A
   * record split across chunks is printed when its last chunk arrives, and a partial trailing
   * record waits in the buffer.
   */
  public synchronized void decodeData(byte[] byteArray,int length) {

    // An empty buffer means this chunk starts a new record. A record completed by a later chunk is
    // printed with the time its first bytes arrived, and records that follow in the same chunk
    // share that time.
    if (cache.size() == 0) {
      setTimestamp(); // only reset the timestamp if we've finished the previous message...
    }

    cache.write(byteArray,0,length);
    checkForCompleteMessage();

  }


  public String getName() {
    return "SSL Decoder";
  }


  public String getVersion() {
    return "V" + moduleVersion;
  }


  /**
   * Turns DER-encoded distinguished name bytes into "oid=value, oid=value" text. startOffset
   * points at the name's outer tag, and messageLength bounds the walk. For each SET, dataOffset
   * steps to the inner SEQUENCE, the OID is read at its start and the string value right after it,
   * and the walk advances by the SET's component length. Only the first attribute of each SET is
   * read. If the loop never runs the result is null, which callers using String.valueOf print as
   * "null".
   */
  protected String parseDN(byte[] message,int startOffset,int messageLength) {

    String dn = null;
    int setOffset = BerUtilities.dataOffset(message,startOffset); // first item in the DN is actually a "SET"...
    int setLength = BerUtilities.getComponentLength(message,setOffset);

    int seqOffset = BerUtilities.dataOffset(message,setOffset); // first item in "SET" is "SEQUENCE"
    // Stops once the next SET's contents start at or beyond startOffset + messageLength, the end
    // of the bytes given for this name.
    while (seqOffset < (startOffset + messageLength)) {
      int oidOffset = BerUtilities.dataOffset(message,seqOffset);
      int oidLength = BerUtilities.getComponentLength(message,oidOffset);
      Oid oid = new Oid(message,oidOffset,oidLength);
      // The value component begins right after the OID's full encoding, so oidLength must span the
      // OID's tag and length bytes as well as its contents.
      int valOffset = oidOffset + oidLength;
      String val = BerUtilities.getString(message,valOffset);
      if (dn == null) {
        dn = new StringBuffer(oid.toString()).append("=").append(val).toString();
      }
      else {
        dn = new StringBuffer(dn).append(", ").append(oid.toString()).append("=").append(val).toString();
      }
      // Advances past the whole SET just read, then reads the next SET's length and the offset of
      // its contents, which becomes the next pass's position.
      setOffset += setLength;
      setLength = BerUtilities.getComponentLength(message,setOffset);
      seqOffset = BerUtilities.dataOffset(message,setOffset);
    }

    return dn;
  }


  /**
   * A plaintext alert body is exactly 2 bytes: level, then description. 7 is the 5-byte header
   * plus those 2. A longer (encrypted) record waits until all of it is buffered.
   */
  protected boolean parseSSL3Alert(byte[] message) {

    if (message.length < 7) {
      return false;
    }

    // The record length is the big-endian 16-bit field in bytes 3 and 4. For example, 15 03 00 00
    // 02 gives 2 body bytes and a 7-byte record, while a body length of 0x1A needs 31 bytes
    // buffered before anything is printed.
    int dataBytes = (256 * byteToInt(message[3])) + (byteToInt(message[4]));
    int totalBytes = 5 + dataBytes;
    if (message.length < totalBytes) {
      return false;
    }

    displayMessage(new StringBuffer("\n\n")
                           .append(getTimestamp())
                           .append(" : ")
                           .append(decoderName)
                           .append("\n").toString());
    displayMessage("SSLV3_ALERT :\n");
    // Byte 1 of the record header, printed as a Java byte.
    displayMessage(new StringBuffer("  Version : ")
                           .append(message[1]).append("\n").toString());
    // Only a 2-byte body is read as level and description; any other body length is reported
    // without decoding.
    if (dataBytes != 2) {
      displayMessage("  ---contents of alert appear to be encrypted\n");
    }
    else {
      // For example, a body of 02 28 prints "Level   : 2 (fatal)" and then the handshake-failure
      // text ending "(SSL3_AD_HANDSHAKE_FAILURE [40])".
      displayMessage(new StringBuffer("  Level   : ")
                             .append(byteToInt(message[5])).append(" ").toString());
      switch (message[5]) {
        case SSL3_AL_WARNING :
          displayMessage("(warning)\n");
          break;
        case SSL3_AL_FATAL   :
          displayMessage("(fatal)\n");
          break;
        default              :
          displayMessage("(unrecognized level code)\n");
          break;
      }
      displayMessage("  Desc.   : ");
      String sp = "Sending party ";
      // Each case prints text ending in an open parenthesis and the constant's name, and the
      // default prints "unknown code (". The line after the switch closes every one with the
      // numeric code, so a new case must also leave its parenthesis open.
      switch (message[6]) {
        case SSL3_AD_CLOSE_NOTIFY            :
          displayMessage(new StringBuffer(sp)
                                 .append("closing connection\n")
                                 .append("             (SSL3_AD_CLOSE_NOTIFY").toString());
          break;
        case SSL3_AD_UNEXPECTED_MESSAGE      :
          displayMessage(new StringBuffer(sp)
                                 .append("received improper message\n")
                                 .append("             (SSL3_AD_UNEXPECTED_MESSAGE").toString());
          break;
        case SSL3_AD_BAD_RECORD_MAC          :
          displayMessage(new StringBuffer(sp)
                                 .append("received message that couldn't be authenticated\n")
                                 .append("             (SSL3_AD_BAD_RECORD_MAC").toString());
          break;
        case TLS1_AD_DECRYPTION_FAILED       :
          displayMessage(new StringBuffer(sp)
                                 .append("decrypted invalid/illegal message\n")
                                 .append("             (TLS1_AD_DECRYPTION_FAILED").toString());
          break;
        case TLS1_AD_RECORD_OVERFLOW         :
          displayMessage(new StringBuffer(sp)
                                 .append("received message > (2^14 + 2048) bytes\n")
                                 .append("             (TLS1_AD_RECORD_OVERFLOW").toString());
          break;
        case SSL3_AD_DECOMPRESSION_FAILURE   :
          displayMessage(new StringBuffer(sp)
                                 .append("received data it couldn't compress\n")
                                 .append("             (SSL3_AD_DECOMPRESSION_FAILURE").toString());
          break;
        case SSL3_AD_HANDSHAKE_FAILURE       :
          displayMessage(new StringBuffer(sp)
                                 .append("could not negotiate acceptable security\n")
                                 .append("             (SSL3_AD_HANDSHAKE_FAILURE").toString());
          break;
        case SSL3_AD_NO_CERTIFICATE          :
          displayMessage(new StringBuffer(sp)
                                 .append("has no certificate for server's CertificateRequest\n")
                                 .append("             (SSL3_AD_NO_CERTIFICATE").toString());
          break;
        case SSL3_AD_BAD_CERTIFICATE         :
          displayMessage(new StringBuffer(sp)
                                 .append("received corrupt certificate\n")
                                 .append("             (SSL3_AD_BAD_CERTIFICATE").toString());
          break;
        case SSL3_AD_UNSUPPORTED_CERTIFICATE :
          displayMessage(new StringBuffer(sp)
                                 .append("received unsupported certificate\n")
                                 .append("             (SSL3_AD_UNSUPPORTED_CERTIFICATE").toString());
          break;
        case SSL3_AD_CERTIFICATE_REVOKED     :
          displayMessage(new StringBuffer(sp)
                                 .append("received certificate that has been revoked\n")
                                 .append("             (SSL3_AD_CERTIFICATE_REVOKED").toString());
          break;
        case SSL3_AD_CERTIFICATE_EXPIRED     :
          displayMessage(new StringBuffer(sp)
                                 .append("received certificate that has expired\n")
                                 .append("             (SSL3_AD_CERTIFICATE_EXPIRED").toString());
          break;
        case SSL3_AD_CERTIFICATE_UNKNOWN     :
          displayMessage(new StringBuffer(sp)
                                 .append("has unspecified problem with certificate it received\n")
                                 .append("             (SSL3_AD_CERTIFICATE_UNKNOWN").toString());
          break;
        case SSL3_AD_ILLEGAL_PARAMETER       :
          displayMessage(new StringBuffer(sp)
                                 .append("received handshake with illegal parameter\n")
                                 .append("             (SSL3_AD_ILLEGAL_PARAMETER").toString());
          break;
        case TLS1_AD_UNKNOWN_CA              :
          displayMessage("Sending party could't identify/trust CA of certificate\n"
                         + "             (TLS1_AD_UNKNOWN_CA");
          break;
        case TLS1_AD_ACCESS_DENIED           :
          displayMessage(new StringBuffer(sp)
                                 .append("received certificate with insufficient access rights\n")
                                 .append("             (TLS1_AD_ACCESS_DENIED").toString());
          break;
        case TLS1_AD_DECODE_ERROR            :
          displayMessage(new StringBuffer(sp)
                                 .append("couldn't decode message\n")
                                 .append("             (TLS1_AD_DECODE_ERROR").toString());
          break;
        case TLS1_AD_DECRYPT_ERROR           :
          displayMessage(new StringBuffer(sp)
                                 .append("couldn't complete handshake because of decryption error\n")
                                 .append("             (TLS1_AD_DECRYPT_ERROR").toString());
          break;
        case TLS1_AD_EXPORT_RESTRICTION      :
          displayMessage(new StringBuffer(sp)
                                 .append("detected negotiation parameter contravening U.S. export restrictions\n")
                                 .append("             (TLS1_AD_EXPORT_RESTRICTION").toString());
          break;
        case TLS1_AD_PROTOCOL_VERSION        :
          displayMessage(new StringBuffer(sp)
                                 .append("cannot support requested TLS protocol\n")
                                 .append("             (TLS1_AD_PROTOCOL_VERSION").toString());
          break;
        case TLS1_AD_INSUFFICIENT_SECURITY   :
          displayMessage(new StringBuffer(sp)
                                 .append("requires cipher suites more secure than client supports\n")
                                 .append("             (TLS1_AD_INSUFFICIENT_SECURITY").toString());
          break;
        case TLS1_AD_INTERNAL_ERROR          :
          displayMessage(new StringBuffer(sp)
                                 .append("had internal error\n")
                                 .append("             (TLS1_AD_INTERNAL_ERROR").toString());
          break;
        case TLS1_AD_USER_CANCELLED          :
          displayMessage(new StringBuffer(sp)
                                 .append("wishes to cancel handshake negotiation\n")
                                 .append("             (TLS1_AD_USER_CANCELLED").toString());
          break;
        case TLS1_AD_NO_RENEGOTIATION        :
          displayMessage(new StringBuffer(sp)
                                 .append("unable to renegotiate TLS handshake\n")
                                 .append("             (TLS1_AD_NO_RENEGOTIATION").toString());
          break;
        default :
          displayMessage("unknown code (");
          break;
      }
      displayMessage(new StringBuffer(" [")
                             .append(byteToInt(message[6]))
                             .append("])\n").toString());
    }

    // now remove message from cache and advance...

    cache.reset();
    // Consumes exactly this record: the buffer is emptied and refilled with only the bytes after
    // totalBytes, which the caller's loop then decodes as the next record.
    if (message.length > totalBytes) {
      cache.write(message,totalBytes,message.length - totalBytes);
    }
    return true;

  }


  /**
   * Prints only the header of an application data record and skips the body by its declared
   * length; the body bytes are not displayed. For example, a header of 17 03 01 00 20 declares 32
   * body bytes, so the record is consumed once 37 bytes are buffered.
   */
  protected boolean parseSSL3ApplicationData(byte[] message) {

    // Five bytes are the record header: type, two version bytes and the 16-bit body length.
    if (message.length < 5) {
      return false;
    }

    int dataBytes = (256 * byteToInt(message[3])) + (byteToInt(message[4]));
    int totalBytes = 5 + dataBytes;
    if (message.length < totalBytes) {
      return false;
    }

    displayMessage(new StringBuffer("\n\n")
                           .append(getTimestamp())
                           .append(" : ")
                           .append(decoderName)
                           .append("\n").toString());
    displayMessage("SSLV3_Application data :\n");
    // Byte 2 of the record header, printed as a Java byte.
    displayMessage(new StringBuffer("  Version : ")
                           .append(message[2]).append("\n").toString());
    // The length is shown in hex, so a 32-byte body prints as 0x20.
    displayMessage(new StringBuffer("  Length  : 0x")
                           .append(Integer.toHexString(dataBytes)).append("\n").toString());

    cache.reset();
    // Any following bytes become the start of the next record.
    if (message.length > totalBytes) {
      cache.write(message,totalBytes,message.length - totalBytes);
    }

    return true;

  }


  /**
   * Treats a change cipher spec record as a fixed six bytes, the 5-byte header plus one body byte,
   * and does not read the header's length field. It prints header byte 1 and the body byte, then
   * keeps everything from offset 6 onward as the next record.
   */
  protected boolean parseSSL3ChangeCipherSpec(byte[] message) {

    if (message.length < 6) {
      return false;
    }
    displayMessage(new StringBuffer("\n\n")
                           .append(getTimestamp())
                           .append(" : ")
                           .append(decoderName)
                           .append("\n").toString());
    displayMessage("SSLV3 Change Cipher Spec :\n");
    displayMessage(new StringBuffer("  Version : ")
                           .append(message[1]).append("\n").toString());
    displayMessage(new StringBuffer("  CCS     : ")
                             .append(message[5]).append("\n").toString());
    cache.reset();
    if (message.length > 6) {
      cache.write(message,6,message.length - 6);
    }
    return true;

  }


  /**
   * A handshake record can carry several handshake messages back to back, each with a 1-byte type
   * and a 3-byte length. This walks them from offset 5 to the record end, printing each one and
   * handing it to a helper for its type. Helpers receive the offset of the message's type byte and
   * its body length, so they read the body from offset + 4.
   */
  protected boolean parseSSL3Handshake(byte[] message) {

    if (message.length < 5) {
      return false;
    }

    int dataBytes = (256 * byteToInt(message[3])) + (byteToInt(message[4]));
    int totalBytes = 5 + dataBytes;
    if (message.length < totalBytes) {
      return false;
    }

    displayMessage(new StringBuffer("\n\n")
                           .append(getTimestamp())
                           .append(" : ")
                           .append(decoderName)
                           .append("\n").toString());
    displayMessage("SSLV3_HANDSHAKE :\n");
    displayMessage(new StringBuffer("  Version : ")
                           .append(message[2]).append("\n").toString());
    displayMessage(new StringBuffer("  Length  : 0x")
                           .append(Integer.toHexString(dataBytes)).append("\n").toString());


    // Counts messages only for the display numbering.
    int numHandshakes = 0;
    for (int offset = 5;offset < totalBytes;) {
      numHandshakes++;
      displayMessage(new StringBuffer("  Handshake #")
                             .append(numHandshakes).append(" :\n").toString());
      // A message header needs 4 bytes; if fewer remain in the record, the walk stops instead of
      // reading the next record's bytes.
      if (offset + 4 > totalBytes) {
        displayMessage("    Handshake header extends beyond end of record\n");
        break;
      }
      // Kept as a signed byte so it matches the byte constants in the switch directly.
      byte messageType = message[offset];
      // The 24-bit length is assembled big-endian; for example, bytes 00 01 2C give 300.
      int messageLength = byteToInt(message[offset+1]);
      messageLength = (messageLength * 256) + (byteToInt(message[offset+2]));
      messageLength = (messageLength * 256) + (byteToInt(message[offset+3]));
      displayMessage("    Handshake type : ");
      // Helpers index at offsets taken from values in the message and can run past the array.
      // Catching RuntimeException here reports only that message and lets the walk continue with
      // the next header.
      try {
      switch (messageType) {
        case SSL3_MT_FINISHED :
          displayMessage("Finished (SSL3_MT_FINISHED)\n");
          break;
        case SSL3_MT_HELLO_REQUEST :
          displayMessage("HelloRequest (SSL3_MT_HELLO_REQUEST)\n");
          break;
        case SSL3_MT_CLIENT_HELLO :
          displayMessage("ClientHello (SSL3_MT_CLIENT_HELLO)\n");
          parseV3ClientHello(message,offset,messageLength);
          break;
        case SSL3_MT_SERVER_HELLO :
          displayMessage("ServerHello (SSL3_MT_SERVER_HELLO)\n");
          parseV3ServerHello(message,offset,messageLength);
          break;
        case SSL3_MT_CERTIFICATE :
          displayMessage("Certificate (SSL3_MT_CERTIFICATE)\n");
          parseV3Certificate(message,offset,messageLength);
          break;
        case SSL3_MT_CERTIFICATE_VERIFY :
          displayMessage("CertificateVerify (SSL3_MT_CERTIFICATE_VERIFY)\n");
          parseV3CertificateVerify(message,offset,messageLength);
          break;
        case SSL3_MT_CLIENT_KEY_EXCHANGE :
          displayMessage("ClientKeyExchange (SSL3_MT_CLIENT_KEY_EXCHANGE)\n");
          parseV3ClientKeyExchange(message,offset,messageLength);
          break;
        case SSL3_MT_CERTIFICATE_REQUEST :
          displayMessage("CertificateRequest (SSL3_MT_CERTIFICATE_REQUEST)\n");
          parseV3CertificateRequest(message,offset,messageLength);
          break;
        case SSL3_MT_SERVER_KEY_EXCHANGE :
          displayMessage("ServerKeyExchange (SSL3_MT_SERVER_KEY_EXCHANGE)\n");
          parseV3ServerKeyExchange(message,offset,messageLength);
          break;
        case SSL3_MT_SERVER_DONE :
          displayMessage("ServerHelloDone (SSL3_MT_SERVER_DONE)\n");
          break;
        default :  // an encrypted Finished message is recognized by its record length only
          // Only the record body length is tested here; the message's own type and length are not
          // consulted.
          if (dataBytes == 56) {
            displayMessage("Likely to be a compressed/encrypted Finished (SSL3_MT_FINISHED) message\n");
          }
          else {
            displayMessage(new StringBuffer(" unknown handshake type (")
                                   .append(byteToInt(messageType)).append(")\n").toString());
          }
          break;
      }
      }
      catch (RuntimeException e) {
        displayMessage(new StringBuffer("    Handshake couldn't be parsed (").append(e).append(")\n").toString());
      }
      // Advances by the header plus the declared length. A length larger than what remains moves
      // the offset past totalBytes and ends the loop.
      offset += 4;
      offset += messageLength;
    } // endfor


    // The record is consumed even when some of its messages failed to parse, so later records are
    // not blocked.
    cache.reset();
    if (message.length > totalBytes) {
      cache.write(message,totalBytes,message.length - totalBytes);
    }

    return true;

  }


  /**
   * Requires the whole SSLv2 record, 2 header bytes plus the length in the second byte. Only a
   * ClientHello body is decoded; other types are reported by their number.
   */
  protected boolean parseSSLV2Handshake(byte[] message) {

    // Dispatch fixes the first byte at 0x80, so only the second byte carries the length and a
    // record handled here is at most 257 bytes; for example, 80 2E needs 48 bytes buffered.
    int requiredBytes = 2 + byteToInt(message[1]); // SSLV2 header is 0x80 followed by length

    if (requiredBytes > message.length) {
      return false;
    }

    displayMessage(new StringBuffer("\n\n")
                           .append(getTimestamp())
                           .append(" : ")
                           .append(decoderName)
                           .append("\n").toString());
    displayMessage("SSLV2_HANDSHAKE :\n");

    int dataOffset = 2; // this should be the message ID

    // An out-of-range index inside the body is reported below and the record is still consumed, so
    // one malformed hello does not block later records.
    try {
    // see if we can recognize the message id
    int messageType = byteToInt(message[dataOffset]);

    switch (messageType) {
      case 0x01 : { // Client Hello

        displayMessage("  ClientHello ");
        displayMessage(new StringBuffer(" major-version = ")
                               .append(byteToInt(message[dataOffset + 1]))
                               .append(", minor-version = ")
                               .append(byteToInt(message[dataOffset + 2]))
                               .append("\n").toString());


        // The SSLv2 ClientHello has three 16-bit lengths after the type and version bytes. The
        // cipher specs, session id and challenge then follow one another in that order, starting
        // at offset 11.
        int cipherSuiteLength = (256 * byteToInt(message[dataOffset+3])) + byteToInt(message[dataOffset+4]);
        int sessionIdLength = (256 * byteToInt(message[dataOffset+5])) + byteToInt(message[dataOffset+6]);
        int challengeLength = (256 * byteToInt(message[dataOffset+7])) + byteToInt(message[dataOffset+8]);

        int cipherSuiteOffset = dataOffset + 9;
        int sessionIdOffset = cipherSuiteOffset + cipherSuiteLength;
        int challengeOffset = sessionIdOffset + sessionIdLength;

        // dump the cipher suites...
        int numCiphers = cipherSuiteLength / 3;
        // Each SSLv2 cipher spec is 3 bytes, so a spec length of 15 gives 5 entries; any leftover
        // 1 or 2 bytes are not shown.
        displayMessage(new StringBuffer("  Client proposes ")
                               .append(numCiphers).append(" cipher suites :\n").toString());
        for (int i = 0;i < numCiphers;i++) {
          // Entry i starts 3*i bytes into the list and is decoded with isv2 set.
          int cipherOffset = cipherSuiteOffset + (i * 3);
          displayMessage(new StringBuffer("     #")
                                 .append(i+1)
                                 .append(" : ")
                                 .append(decodeCipherName(message,cipherOffset,true))
                                 .append("\n").toString());
        }

        // dump the session id...
        displayMessage(new StringBuffer("  Session id (size 0x")
                               .append(Integer.toHexString(sessionIdLength))
                               .append(") : \n").toString());
        displayMessage(HexDecoder.hexify(message,sessionIdOffset,sessionIdLength,"    "));

        // dump the challenge...
        displayMessage(new StringBuffer("  Challenge (size 0x")
                               .append(Integer.toHexString(challengeLength))
                               .append(") :\n").toString());
        displayMessage(HexDecoder.hexify(message,challengeOffset,challengeLength,"    "));

        break;
      }
      // Only the ClientHello type is decoded; other types print their number in hex.
      default : {
        displayMessage(new StringBuffer("Unknown message type : 0x")
                               .append(Integer.toHexString(messageType))
                               .append("\n").toString());
        break;
      }
    }
    }
    catch (RuntimeException e) {
      displayMessage(new StringBuffer("  Message couldn't be parsed (").append(e).append(")\n").toString());
    }

    // now advance message pointers
    cache.reset();
    // As in the SSLv3 parsers, only the bytes past requiredBytes are kept.
    if (message.length > requiredBytes) {
      cache.write(message,requiredBytes,message.length - requiredBytes);
    }

    return true;

  }


  /**
   * After the 4-byte handshake header, the body has a 3-byte chain length and then certificates,
   * each prefixed by its own 3-byte length. The chain length is only printed; the loop is bounded
   * by startOffset + messageLength. Each certificate is followed by a separator line.
   */
  protected void parseV3Certificate(byte[] message,int startOffset,int messageLength) {

    int certChainLength = byteToInt(message[startOffset + 4 + 0]);
    certChainLength = (certChainLength * 256) + byteToInt(message[startOffset + 4 + 1]);
    certChainLength = (certChainLength * 256) + byteToInt(message[startOffset + 4 + 2]);
    displayMessage(new StringBuffer("    Certificate chain length : ")
                           .append(certChainLength).append("\n").toString());
    // startOffset + 7 skips the handshake header and the chain length. For example, a first
    // certificate length of 00 03 20 (800) puts the next entry 803 bytes later.
    int certOffset = startOffset + 4 + 3;
    int numCerts = 0;
    while (certOffset < (messageLength + startOffset)) {
      int certLength = byteToInt(message[certOffset]);
      certLength = (certLength * 256) + byteToInt(message[certOffset + 1]);
      certLength = (certLength * 256) + byteToInt(message[certOffset + 2]);
      numCerts++;
      displayMessage(new StringBuffer("      Certificate #")
                             .append(numCerts).append(" :\n").toString());
      // Decoding tries the JDK's sun.security.x509.X509CertImpl first. If that throws, it falls
      // back to com.prinonia.asn.X509Certificate, and if that fails too, it dumps the raw ASN.1.
      boolean diy = true;
      // diy stays true unless the JDK decoder finishes printing, and that flag alone decides
      // whether the fallback runs.
      try {
        // try using built in SUN code to decode certificate
        byte[] c = new byte[certLength];
        // The copy holds exactly the certificate's DER bytes, because the X509CertImpl constructor
        // used here takes a whole array rather than an offset.
        System.arraycopy(message,certOffset + 3,c,0,certLength);
        X509CertImpl x = new X509CertImpl(c);
        displayMessage(x.toString());
        diy = false;
      }
      catch (Exception e) {
      }

      // Any exception from the JDK path, including a copy that runs past the array, is dropped
      // silently and leaves diy true.
      if (diy) { // fall back to our own certificate decoding
        x509 = new X509Certificate(message,certOffset + 3,certLength);
        try {
          displayMessage(new StringBuffer("        Version : ")
                                 .append(x509.getVersionNumber())
                                 .append("\n").toString());
          displayMessage(new StringBuffer("        Serial #: ")
                                 .append(x509.getSerialNumber())
                                 .append("\n").toString());
          String oid = x509.getAlgorithmId().toString();
          // Two PKCS #1 algorithm OIDs get a readable label; any other OID prints as its dotted
          // string.
          if (oid.equalsIgnoreCase("1.2.840.113549.1.1.4")) {
            oid = new StringBuffer(oid).append(" (MD5 with RSA encryption)").toString();
          }
          if (oid.equalsIgnoreCase("1.2.840.113549.1.1.1")) {
            oid = new StringBuffer(oid).append(" (RSA encryption)").toString();
          }
          displayMessage(new StringBuffer("        Signature Algorithm : ")
                                 .append(oid).append("\n").toString());
          displayMessage(new StringBuffer("        Issuer  : ")
                                 .append(x509.getIssuer())
                                 .append("\n").toString());
          displayMessage("        Validity:\n");
          displayMessage(new StringBuffer("          Not before ")
                                 .append(x509.getNotBefore())
                                 .append("\n").toString());
          displayMessage(new StringBuffer("          Not after ")
                                 .append(x509.getNotAfter())
                                 .append("\n").toString());
          displayMessage(new StringBuffer("        Subject : ")
                                 .append(x509.getSubject())
                                 .append("\n").toString());
          // The same labelling is applied to the subject key's algorithm.
          oid = x509.getPkiAlgorithmId().toString();
          if (oid.equalsIgnoreCase("1.2.840.113549.1.1.4")) {
            oid = new StringBuffer(oid).append(" (MD5 with RSA encryption)").toString();
          }
          if (oid.equalsIgnoreCase("1.2.840.113549.1.1.1")) {
            oid = new StringBuffer(oid).append(" (RSA encryption)").toString();
          }
          displayMessage("        Subject Public Key Info :\n");
          displayMessage(new StringBuffer("          PKI algorithm : ")
                                 .append(oid).append("\n").toString());
          displayMessage(new StringBuffer("          public key : \n")
                                 .append(x509.getSubjectPublicKey())
                                 .append("\n").toString());
        }
        catch (Exception e) {
          // An exception from any getter ends this certificate's field listing partway. What was
          // already printed stays, and the raw ASN.1 of the same byte range follows.
          logger.info(new StringBuffer("exception ").append(e).toString());
          displayMessage(new StringBuffer("\n      Could not decode certificate #")
                                 .append(numCerts)
                                 .append(e)
                                 .append("\n      will try dumping ASN.1 :\n").toString());
          // Passes the certificate's start and end offsets within the record, skipping its 3-byte
          // length prefix.
          displayMessage(ASN1Decoder.decodeTLV(message,certOffset + 3,certOffset + 3 + certLength,8));
        }
      }
      displayMessage("      ==============================================\n");
      // Moves past the length prefix and the certificate bytes to the next entry.
      certOffset += (3 + certLength);
    }
  }


  /**
   * The body has a 1-byte count of certificate types, that many type bytes, a 2-byte length of the
   * CA list, and then CA names, each prefixed by a 2-byte length. For example, a count of 2 puts
   * the CA list length at startOffset + 7 and the first CA entry at startOffset + 9.
   */
  protected void parseV3CertificateRequest(byte[] message,int startOffset,int messageLength) {

    int ctLen = message[startOffset + 4];
    int casLenOffset = startOffset + 5 + ctLen;
    int casLen = (256 * byteToInt(message[casLenOffset])) + byteToInt(message[casLenOffset + 1]);
    displayMessage(new StringBuffer("    Number of acceptable certificate types : ")
                           .append(ctLen)
                           .append("\n").toString());
    for (int i = 0;i < ctLen;i++) {
      // Types are numbered from #0, while the CAs below are numbered from #1.
      displayMessage(new StringBuffer("      #")
                             .append(i)
                             .append(" : ").toString());
      switch (message[startOffset + 5 + i]) {
        case SSL3_CT_RSA_SIGN :
          displayMessage("RSA signing and key exchange (SSL3_CT_RSA_SIGN)\n");
          break;
        case SSL3_CT_DSS_SIGN :
          displayMessage("DSA signing only (SSL3_CT_DSS_SIGN)\n");
          break;
        case SSL3_CT_RSA_FIXED_DH :
          displayMessage("RSA signing with fixed Diffie-Hellman key exchange (SSL3_CT_RSA_FIXED_DH)\n");
          break;
        case SSL3_CT_DSS_FIXED_DH :
          displayMessage("DSA signing with fixed Diffie-Hellman key exchange (SSL3_CT_DSS_FIXED_DH)\n");
          break;
        case SSL3_CT_RSA_EPHEMERAL_DH :
          displayMessage("RSA signing with ephemeral Diffie-Hellman key exchange (SSL3_CT_RSA_EPHEMERAL_DH)\n");
          break;
        case SSL3_CT_DSS_EPHEMERAL_DH :
          displayMessage("DSA signing with ephemeral Diffie-Hellman key exchange (SSL3_CT_DSS_EPHEMERAL_DH)\n");
          break;
        case SSL3_CT_NUMBER :
          displayMessage("SSL3_CT_NUMBER\n");
          break;
        case SSL3_CT_FORTEZZA_DMS :
          displayMessage("Fortezza/DMS signing and key exchange (SSL3_CT_FORTEZZA_DMS)\n");
          break;
        default :
          displayMessage(new StringBuffer("Unknown certificate type (")
                                 .append(message[startOffset + 5 + i]).append(")\n").toString());
          break;
      }
    }

    int caOffset = casLenOffset + 2;
    int numCAs = 0;
    // The walk ends once caOffset reaches startOffset + messageLength.
    while (caOffset < (messageLength + startOffset)) {
      int caLen = (256 * byteToInt(message[caOffset])) + byteToInt(message[caOffset + 1]);
      numCAs++;
      displayMessage(new StringBuffer("    CA #")
                             .append(numCAs)
                             .append(" : ").toString());
      try {
        // parseDN gets the offset of the DER name after its 2-byte prefix, with the prefix value
        // as the name's length; String.valueOf turns a null result into "null".
        displayMessage(new StringBuffer(String.valueOf(parseDN(message,caOffset + 2,caLen)))
                               .append("\n").toString());
      }
      catch (Exception e) {
        // A name that can't be walked is reported, and the offset still advances by its declared
        // length, so later CAs are still listed.
        displayMessage(new StringBuffer("couldn't be parsed (").append(e).append(")\n").toString());
      }
      caOffset += caLen + 2;
    }


  }


  /**
   * Chooses the display from the body length alone: 16 bytes are shown as an MD5 hash and 20 bytes
   * as a SHA hash, each byte in hex starting at startOffset + 4. Any other length, for example
   * 130, prints only the length.
   */
  protected void parseV3CertificateVerify(byte[] message,int startOffset,int messageLength) {

    switch (messageLength) {
      case 16 : // MD5 hash length
        displayMessage("    MD5 hash : ");
        for (int i = 0;i < 16;i++) {
          displayMessage(new StringBuffer(String.valueOf(BerUtilities.byteToHex(message[startOffset + i + 4])))
                                 .append(" ").toString());
        }
        displayMessage("\n");
        break;
      case 20 : // SHA hash length
        displayMessage("    SHA hash : ");
        for (int i = 0;i < 20;i++) {
          displayMessage(new StringBuffer(String.valueOf(BerUtilities.byteToHex(message[startOffset + i + 4])))
                                 .append(" ").toString());
        }
        displayMessage("\n");
        break;
      default :
        displayMessage(new StringBuffer("    Unknown hash type (length = ")
                               .append(messageLength).append(")\n").toString());
        break;
    }
  }


  /**
   * Reads fields at fixed positions after the 4-byte header: version bytes at +4 and +5, a 32-byte
   * random at +6 and the session id length at +38. Then come the id, a 2-byte cipher list length,
   * 2-byte suite codes, a 1-byte compression count and the methods. Only the first version byte is
   * printed, and nothing after the compression methods is read.
   */
  protected void parseV3ClientHello(byte[] message,int startOffset,int messageLength) {

    displayMessage(new StringBuffer("    Version         : ")
                           .append(message[startOffset + 4]).append("\n").toString());
    displayMessage("    client rand val : ");
    // The random is printed as consecutive hex pairs with no separators.
    for (int i = 0;i < 32;i++) {
      displayMessage(BerUtilities.byteToHex(message[startOffset + i + 6]));
    }
    displayMessage("\n");
    int sessionIdLen = byteToInt(message[startOffset + 38]);
    int sessionIdOffset = startOffset + 39;
    // Every position after the session id shifts by its length. With an empty id, the cipher list
    // length is at startOffset + 39 and the suites start at + 41. A list length of 8 then puts the
    // compression count at + 49.
    int cslOffset = sessionIdOffset + sessionIdLen;
    int csoffset = cslOffset + 2;
    int cipherSuiteLength = (256 * byteToInt(message[cslOffset])) + byteToInt(message[cslOffset + 1]);
    int cmpLenOffset = csoffset + cipherSuiteLength;
    int cmpLen = byteToInt(message[cmpLenOffset]);
    displayMessage(new StringBuffer("    Session id (size 0x")
                           .append(Integer.toHexString(sessionIdLen))
                           .append(") :\n").toString());
    displayMessage(HexDecoder.hexify(message,sessionIdOffset,sessionIdLen,"    "));

    // Each SSLv3/TLS suite is 2 bytes, decoded with isv2 false.
    int numCiphers = cipherSuiteLength / 2;
    displayMessage(new StringBuffer("    Client proposes ")
                           .append(numCiphers).append(" cipher suites :\n").toString());
    for (int i = 0;i < numCiphers;i++) {
      int c = csoffset + (2 * i); // compute offset of entry in cipher_list
      displayMessage(new StringBuffer("      #")
                             .append(i + 1).append(" : ")
                             .append(decodeCipherName(message,c,false)).append("\n").toString());
    }
    displayMessage(new StringBuffer("    Client proposes ")
                           .append(cmpLen)
                           .append(" compression methods\n").toString());
    for (int i = 0;i < cmpLen;i++) {
      int c = byteToInt(message[cmpLenOffset + 1 + i]);
      displayMessage(new StringBuffer("      #").append(i+1).append(" : ").append(c).append("\n").toString());
    }

  }


  /**
   * Only the declared body length is printed; the handshake loop skips the key material by that
   * length.
   */
  protected void parseV3ClientKeyExchange(byte[] message,int startOffset,int messageLength) {
    displayMessage(new StringBuffer("    Length of data : ")
                           .append(messageLength)
                           .append(" bytes\n").toString());
  }


  /**
   * Has the same fixed prefix as the ClientHello, but after the session id comes a single 2-byte
   * chosen cipher and a single compression byte. For example, a 32-byte session id puts the cipher
   * at startOffset + 71 and the compression method at + 73.
   */
  protected void parseV3ServerHello(byte[] message,int startOffset,int messageLength) {

    displayMessage(new StringBuffer("    Version         : ")
                           .append(message[startOffset + 4])
                           .append("\n").toString());
    displayMessage("    server rand val : ");
    // Unlike the ClientHello, each random byte is followed by a space.
    for (int i = 0;i < 32;i++) {
      displayMessage(new StringBuffer(String.valueOf(BerUtilities.byteToHex(message[startOffset + i + 6])))
                             .append(" ").toString());
    }
    displayMessage("\n");
    int sessionIdLen = byteToInt(message[startOffset + 38]);
    int sessionIdOffset = startOffset + 39;
    int cipherOffset = sessionIdOffset + sessionIdLen;
    int cmpOffset = cipherOffset + 2;
    displayMessage(new StringBuffer("    Session id (size 0x")
                           .append(Integer.toHexString(sessionIdLen))
                           .append(") :\n").toString());
    displayMessage(HexDecoder.hexify(message,sessionIdOffset,sessionIdLen,"   "));

    displayMessage(new StringBuffer("    Server chooses cipher : ")
                           .append(decodeCipherName(message,cipherOffset,false))
                           .append("\n").toString());
    displayMessage(new StringBuffer("    Server chooses compression : ")
                           .append(byteToInt(message[cmpOffset]))
                           .append("\n").toString());

  }


  /**
   * No body bytes are read; a fixed notice is printed, and the handshake loop skips the message by
   * its declared length.
   */
  protected void parseV3ServerKeyExchange(byte[] message,int startOffset,int messageLength) {
    // message format depends on cryptographic algorithms being used...
    displayMessage("    message format depends on cryptographic algorithms being used\n");
    displayMessage("    --- at present, full decoding of ServerKeyExchange is NYI\n");
  }

}
