/*
 * Buffers a byte stream until a whole BER element is present, then writes a timestamped, indented
 * text rendering of each complete element to the display. decodeData appends incoming bytes to the
 * shared cache and runs checkForCompleteMessage, which asks hasCompleteAsn1Message whether the
 * leading element is whole, passes it to decodeMessage (by default the recursive decodeTLV) and
 * keeps any trailing bytes for the next pass. decodeTLV prints a primitive element's tag, value
 * and hex bytes, or recurses into a constructed element's children one level deeper. The public
 * methods that touch the cache are synchronized on the instance.
 */
package com.prinonia.snooper;

import com.prinonia.asn.BerUtilities;
import com.prinonia.asn.Oid;

import java.io.ByteArrayOutputStream;

/*****
 * The ASN1Decoder class collects incoming data until a complete BER-encoded
 * message is available, and then displays a decoded view of it.
 *
 *****/

public class ASN1Decoder extends Decoder {
	
	private  static final String moduleVersion = "1.0";
	
	/**
	 * Starting capacity of the cache in bytes; the stream grows past it when a longer message is
	 * buffered.
	 */
	public static final int initialCacheSize = 8192;
	
	/**
	 * Holds received bytes not yet decoded, with the front taken as the tag of the next element,
	 * since each decoded message is cut off the front.
	 */
	protected ByteArrayOutputStream cache = null;
	
	public static final String errorPrefix = "Error : ";
	
	public ASN1Decoder () {
	    cache = new ByteArrayOutputStream (initialCacheSize);
	}
	
	/**
	 * Decodes and displays every complete message now at the front of the cache, looping because
	 * one call to decodeData may deliver several messages. An unreadable length field makes
	 * hasCompleteAsn1Message clear the cache and throw, which lands in the catch below.
	 */
	protected void checkForCompleteMessage () {
		try { 
	    while (hasCompleteAsn1Message()) {
	        byte[] message = cache.toByteArray();
	        // Total length of the leading element, tag and length bytes included, so any bytes
	        // beyond it belong to the next message.
	        int realMessageLength = BerUtilities.getComponentLength(message,0);
	        // display message header information
	        
	        displayMessage("\n\n" + getTimestamp() + " : " + 
	                                                 decoderName + "\n");
	
	        String temp = decodeMessage (message, realMessageLength);
	        
	        // print message
	        displayMessage(temp);
	        // The cache is emptied and refilled with only the tail, so the next message starts at
	        // offset 0. For example, with 10 bytes buffered and a 6-byte message, bytes 6 to 9 are
	        // written back.
	        cache.reset();
	        // if more data follows the message, keep it
	        if (realMessageLength < message.length) 
	            cache.write (message, realMessageLength, message.length - realMessageLength);
	    }
		}
		catch (ArrayIndexOutOfBoundsException e) {
		    displayMessage ("\n\n" + getTimestamp() + " : " +
		                        decoderName + "\n *** " + 
		                        e.getMessage() + " Message discarded. ***\n");
		    // Anything still buffered is thrown away, so decoding restarts with the next bytes to
		    // arrive.
		    cache.reset();
		}
	}
	
	/**
	 * Returns the text shown for the complete message of realMessageLength bytes at the start of
	 * message; subclasses that know the message's protocol override it.
	 */
	protected String decodeMessage (byte[] message, int realMessageLength) {
	    // Passes the index of the last byte, not a length, because decodeTLV treats endOffset as
	    // inclusive; the top element is indented by two spaces.
	    return decodeTLV (message, 0, realMessageLength-1, 2);
	}
	
	public synchronized void decodeData (byte[] byteArray) {
	    decodeData (byteArray, byteArray.length);
	}
	
	public synchronized void decodeData (byte[] byteArray, int length) {
	    // The header timestamp is taken only when bytes arrive at an empty cache, so it marks when
	    // buffering of the data began.
	    if (cache.size() == 0) setTimestamp();
	    cache.write (byteArray, 0, length);
	    checkForCompleteMessage();
	}
	
	public static String decodeTLV (byte[] byteStream, int startOffset,
	                                int endOffset, int indentationLevel) {
	    String eol = "\n";
	    String retval = "";
	    String indentPrefix = "";
	    // this is a little too wasteful on the string catenation
	    // for me to use it heavily, but as a small block for indentation
	    // purposes, I think it's OK
	    for (int s=0; s<indentationLevel; s++)
	        indentPrefix += " ";
	    // let the exceptions come thick'n'fast
	    try {
	        // The first byte is read as the whole tag; its constructed bit chooses between
	        // printing a value and recursing into children.
	        byte tag = byteStream[startOffset];
	        int length = BerUtilities.getLengthField(byteStream,startOffset);
	        int dataOffset = BerUtilities.dataOffset (byteStream,startOffset);
	        if ((tag & BerUtilities.LBER_CONSTRUCTED) == 0) {
	            retval += indentPrefix;
	            retval += "tag : 0x" + BerUtilities.byteToHex(tag);
	            switch (tag) {
	            case BerUtilities.LBER_INTEGER: retval += " (LBER_INTEGER)";
	                    break;
	            case BerUtilities.LBER_OCTETSTRING: retval += " (LBER_OCTETSTRING)";
	                    break;
	            case BerUtilities.LBER_BITSTRING: retval += " (LBER_BITSTRING)";
	                    break;
	            case BerUtilities.LBER_BOOLEAN: retval += " (LBER_BOOLEAN)";
	                    break;
	            case BerUtilities.LBER_NULL: retval += " (LBER_NULL)";
	                    break;
	            case BerUtilities.LBER_OID: retval += " (LBER_OID)";
	                    break;
	            case BerUtilities.LBER_ENUMERATED: retval += " (LBER_ENUMERATED)";
	                    break;
	            case BerUtilities.LBER_PRINTABLESTRING: retval += " (LBER_PRINTABLESTRING)";
	                    break;
	            default: byte tagNumber = (byte) (tag & 0x1f);
	                     // Keeps the top two class bits. For example, tag 0xA3 gives
	                     // LBER_CLASS_CONTEXT and number 3.
	                     byte tagClass = (byte) (tag & ~0x3f);
	
	                     if (tagClass == BerUtilities.LBER_CLASS_APPLICATION)
	                         retval += " APPLICATION";
	                     if (tagClass == BerUtilities.LBER_CLASS_CONTEXT)
	                         retval += " CONTEXT";
	                     if (tagClass == BerUtilities.LBER_CLASS_UNIVERSAL)
	                         retval += " UNIVERSAL";
	                     if (tagClass == BerUtilities.LBER_CLASS_PRIVATE)
	                         retval += " PRIVATE";
	                     retval += "[" + tagNumber + "] primitive";
	            }
	            retval += ", length = " + length + eol;
	            retval += indentPrefix;
	            retval += "value = ";
	            switch (tag) {
	            case BerUtilities.LBER_INTEGER: retval += BerUtilities.getInteger (byteStream, startOffset) + eol;
	                    break;
	            case BerUtilities.LBER_OCTETSTRING: retval += "\"" + Decoder.makePrintable(BerUtilities.getString(byteStream,startOffset)) + "\"" + eol;
	                    break;
	            case BerUtilities.LBER_OID: Oid o = new Oid (byteStream, startOffset, BerUtilities.getComponentLength (byteStream, startOffset));
	                    retval += o.dottedString() + " (\"" + o.toString() + "\")" + eol;
	                    break;
	            // Any nonzero content value prints as true.
	            case BerUtilities.LBER_BOOLEAN: retval += (BerUtilities.getInteger (byteStream, startOffset) != 0) + eol;
	                    break;
	            case BerUtilities.LBER_PRINTABLESTRING: retval += "\"" + BerUtilities.getString(byteStream,startOffset) + "\"" + eol;
	                    break;
	            case BerUtilities.LBER_ENUMERATED: retval += BerUtilities.getInteger (byteStream, startOffset) + eol;
	                    break;
	            default: retval += "<not decoded>" + eol;
	            }
	            retval += indentPrefix;
	            retval += "bytes = ";
	            // Dumps the content bytes eight per line, each labelled with its index as a hex
	            // byte; the eight-space continuation indent lines up under the text after "bytes =
	            // ".
	            for (int i=0; i<length; i++) {
	                retval += "[" + BerUtilities.byteToHex((byte)i) + "]=" + 
	                               BerUtilities.byteToHex(byteStream[i+dataOffset]) + "  ";
	                if (i%8 == 7){ 
	                    retval += eol;
	                    retval += indentPrefix + "        ";
	                }
	            }
	            retval += eol;
	        }
	        else {
	            retval += indentPrefix;
	            byte tagClass = (byte) (tag & ~0x3f);
	            byte tagNumber = (byte) (tag & 0x1f);
	
	            if (tagClass == BerUtilities.LBER_CLASS_UNIVERSAL) {
	                switch (tag) {
	                case BerUtilities.LBER_SEQUENCE: retval += "LBER_SEQUENCE";
	                         break;
	                case BerUtilities.LBER_SET: retval += "LBER_SET";
	                         break;
	                default: retval += "UNIVERSAL[" + tagNumber + "]";
	                }
	            }
	            if (tagClass == BerUtilities.LBER_CLASS_APPLICATION)
	                retval += "APPLICATION[" + tagNumber + "]";
	            if (tagClass == BerUtilities.LBER_CLASS_CONTEXT)
	                retval += "CONTEXT[" + tagNumber + "]";
	            if (tagClass == BerUtilities.LBER_CLASS_PRIVATE)
	                retval += "PRIVATE[" + tagNumber + "]";
	            retval += ", length = " + BerUtilities.getLengthField(byteStream,
	                         startOffset) + " :" + eol;
	            int componentLength = BerUtilities.getComponentLength (byteStream, startOffset);
	            // Inclusive index of the element's last byte: an element at offset 4 with a
	            // component length of 10 ends at 13, which must not pass the caller's endOffset.
	            int endPos = componentLength + startOffset - 1;
	            if (endPos > endOffset) {
	                retval += indentPrefix;
	                retval += "*** INVALID ASN.1 : length field overrun ***" + eol;
	                // The partial text is returned with the error prefix and no children are
	                // walked.
	                return (errorPrefix + retval);
	            }
	            int currPos = BerUtilities.dataOffset(byteStream,startOffset);
	            // Each step skips one whole child, tag and length bytes included. A child whose
	            // length can't be read (-1) ends the children, as there is no way past it.
	            while (currPos < endPos) {
	                // Each child is bounded by this element's end and indented one space further
	                // than this element.
	                retval += decodeTLV (byteStream, currPos, endPos, indentationLevel+1);
	                int childLength = BerUtilities.getComponentLength(byteStream,currPos);
	                if (childLength < 0) break;
	                currPos += childLength;
	            }
	        }
	    }
	    catch (IndexOutOfBoundsException e) {
	        // The text gathered for this element so far is replaced by the message, though a
	        // parent still appends it to its own output.
	        retval = "Error : Index out of bounds, probable invalid length field";
	    }
	    return retval;
	}
	
	public String getName() {
		return "ASN.1 Decoder";
	}
	
	public String getVersion () {
		return moduleVersion;
	}
	
	// note that this method isn't intended to catch invalid ASN.1 messages
	// just prevent us from falling over part-way through an incomplete message
	
	public synchronized boolean hasCompleteAsn1Message () {
	    // The tag and the first length byte must both be present before the length form can be
	    // read.
	    if (cache.size() < 2) return false;
	    byte[] message = cache.toByteArray();
	    int lenLength = 1;
	    // A first length byte with the high bit set is the long form, whose low bits count the
	    // length bytes that follow; lenLength includes the first byte. For 0x82, stored as -126,
	    // lenLength is 3, so four bytes are needed.
	    if (message[1] < 0)
	        lenLength = message[1] + 129;
	    if (message.length < 1+lenLength) return false;	
	    int realMessageLength = BerUtilities.getComponentLength(message,0);
	    // A -1 from getComponentLength is taken as an invalid length field, so the cache is
	    // cleared and the exception reaches the catch in checkForCompleteMessage.
	    if (realMessageLength == -1) {
	        cache.reset();
	        throw new ArrayIndexOutOfBoundsException ("Invalid length field at start of ASN.1 message");
	    }
	    // Still incomplete until every byte of the element, as counted by getComponentLength, has
	    // arrived.
	    if (realMessageLength > message.length) return false;
	    return true;
	}
	
	/**
	 * Drops any partly received message, so the next bytes are read as a fresh element.
	 */
	public synchronized void reset() {
	    cache.reset();
	}
}
