package com.prinonia.snooper;

/**
 * Session protocol data unit decoder
 *
 * @version 1.0
 */
public class SPDU {
	/** Module version number */
	private static final String moduleVersion = "1.0";

	/** Raw SPDU data - private copy */
	protected byte [] data = null;

	/** SPDU type */
	protected int spduType = -1;

	/** Length indicator */
	protected int lengthIndicator = -1;

	/** Length indicator length (1 or 3 bytes) */
	protected int liLength = -1;

	/** User info start offset */
	protected int userInfoOffset = -1;

	/** Parameters start offset  */
	protected int paramOffset = -1;

	/** User info length */
	protected int userInfoLen = -1;

	/** SPDU long name */
	protected String siName = null;


	/**
	 * Constructor without a short name
	 * @param byteArray the raw SPDU data
	 */
	public SPDU(final byte[] byteArray) {
		// A null short name makes siName fall back to "Code #" followed by the decimal SPDU type.
		this(byteArray, null);
	}


	/**
	 * Private constructor - SPDU body is passed within the byte stream
	 * @param byteArray the raw SPDU data
	 * @param startPos the offset of the SPDU within the byte stream
	 */
	private SPDU(final byte[] byteArray, final int startPos) {
		// did we get anything???
		if (byteArray == null) {
			throw(new ArrayIndexOutOfBoundsException("empty array"));
		}
		 else if (startPos > byteArray.length) {
			throw(new ArrayIndexOutOfBoundsException("length too big"));
		}

		spduType = (byteArray[startPos] & 0xff);

		// calculate the LI
		liLength = ((byteArray[startPos + 1] & 0xff) == 255) ? 3 : 1;

		// get the LI
		if (liLength == 1)
			lengthIndicator = (byteArray[startPos + 1] & 0xff);
		 else
			lengthIndicator =
				( (byteArray[startPos + 2] & 0xff) * 256
				+ (byteArray[startPos + 3] & 0xff));

		// set up the various offsets
		paramOffset = startPos + 1 + liLength;
		userInfoOffset = paramOffset + lengthIndicator;

		// set up user info len
		switch (spduType) {
			case 0x00:
				userInfoLen = 0;
				break;
			case 0x01:
			case 0x05:
			case 0x21:
			case 0x3d:
				userInfoLen = 0;
				break;
			case 0x02:
				userInfoLen = 0;
				break;
			case 0x07:
				userInfoLen = 0;
				break;
			case 0x08:
				userInfoLen = 0;
				break;
			case 0x09:
				userInfoLen = 0;
				break;
			case 0x0a:
				userInfoLen = 0;
				break;
			case 0x0c:
				userInfoLen = 0;
				break;
			case 0x0d:
				userInfoLen = 0;
				break;
			case 0x0e:
				userInfoLen = 0;
				break;
			case 0x0f:
				userInfoLen = 0;
				break;
			case 0x10:
				userInfoLen = 0;
				break;
			case 0x15:
				userInfoLen = 0;
				break;
			case 0x16:
				userInfoLen = 0;
				break;
			case 0x19:
				userInfoLen = 0;
				break;
			case 0x1a:
				userInfoLen = 0;
				break;
			case 0x1d:
				userInfoLen = 0;
				break;
			case 0x22:
				userInfoLen = 0;
				break;
			case 0x29:
				userInfoLen = 0;
				break;
			case 0x2a:
				userInfoLen = 0;
				break;
			case 0x2d:
				userInfoLen = 0;
				break;
			case 0x30:
				userInfoLen = 0;
				break;
			case 0x31:
				userInfoLen = 0;
				break;
			case 0x32:
				userInfoLen = 0;
				break;
			case 0x35:
				userInfoLen = 0;
				break;
			case 0x39:
				userInfoLen = 0;
				break;
			case 0x3a:
				userInfoLen = 0;
				break;
			case 0x3e:
				userInfoLen = 0;
				break;
			default:
				break;
		}
	}


	/**
	 * Standard constructor - outer SPDU structure passed in the byte stream
	 * @param byteArray the raw SPDU data
	 * @param shortName the SI short name, or null to derive one from the SPDU type
	 */
	public SPDU(final byte[] byteArray, final String shortName) {
		// did we get anything???
		if (byteArray == null)
			throw(new ArrayIndexOutOfBoundsException("empty array"));
		 else if (byteArray.length < 2)
			throw(new ArrayIndexOutOfBoundsException("too small for an SPDU"));

		// copy the data across for our private use
		data = new byte[byteArray.length];

		// Decoding uses this private copy, so later changes to the caller's array do not affect
		// it.
		System.arraycopy(byteArray, 0, data, 0, data.length);

		spduType = data[0] & 0xff;

		// get the SI short name in
		if (shortName != null)
			siName = shortName;
		 else
			siName = "Code #" + spduType;

		// calculate the LI
		liLength = 1;

		lengthIndicator = data[1] & 0xff;

		if (lengthIndicator == 255) {
			liLength = 3;
			// A first LI byte of 255 marks the 3-byte form, with the length big-endian in the next
			// two bytes; for example 0xff 0x01 0x2c gives 300, and parameters then start at offset
			// 4.
			lengthIndicator =
				( (data[2] & 0xff) * 256
				+ (data[3] & 0xff));
		}

		// The parameters follow the type byte and the LI, so they start at offset 2 or 4. With no
		// room for them, both offsets stay -1 and userInfoLen keeps its initial value.
		paramOffset = 1 + liLength;
		if (paramOffset >= data.length) {
			paramOffset = -1;
			return;
		}

		// set up the various offsets
		userInfoOffset = paramOffset + lengthIndicator;

		// An SPDU with no bytes after the parameters also lands here, so getUserInfo returns null
		// for it rather than an empty array.
		if (userInfoOffset >= byteArray.length)
			userInfoOffset = -1;

		// When userInfoOffset is -1 this length is not meaningful, but getUserInfo checks the
		// offset first and never reads it.
		userInfoLen = data.length - userInfoOffset;
	}


	/**
	 * Method to format a specified parameter
	 * @param offset the offset into the data buffer for the parameter
	 * @param paramBase the "root" name for the param (eg "CN/AC item ")
	 * @return string formatted parameter
	 */
	private String formatParameter(final int offset, final String paramBase) {
		String retval = "";
		int param = (data[offset] & 0xff);
		String parameterName = null;
		// Every parameter is a one-byte code and a one-byte length, with the value starting at
		// offset+2.
		int ourLi = data[offset + 1] & 0xff;

		switch(param) {

			// Codes that set parameterName are groups. Their value is a run of PIs, which the loop
			// after the switch decodes.
			case 0x01: // connection identifier
				parameterName = paramBase + "Connection identifier";
				break;

			case 0x05: // connect/accept item
				parameterName = paramBase + "Connect/Accept item  ";
				break;

			case 0x09:
			case 0x0a:
			case 0x0b:
			case 0x0c:
			case 0x0f:
			case 0x10:
			case 0x15:
			case 0x17:
			case 0x18:
			case 0x19:
			case 0x1a:
			case 0x1b:
			case 0x29:
			case 0x2a:
			case 0x2e:
			case 0x31:
			case 0x3c:
				// Only a label is printed. The caller still moves past the value using its length.
				retval += paramBase + "PI param code #" + param + " decode NYI\n";
				break;

			case 0x11: // Transport disconnect
				retval += paramBase + "Transport disc.  : ";
				param = data[offset + 2] & 0xff;
				retval +=
					( ((param & 0x01) == 0x01)
						? "release transport connection"
						: "keep transport connection")
					+ " (paramValue = 0x" + Integer.toHexString(param) + ")\n";
				break;

			case 0x13: // protocol options
				retval += paramBase + "Protocol options : ";
				retval += "Initiator can";
				if ((data[offset + 2] & 0x01) == 0x00)
					retval += "not";
				retval += " receive extended SPDUs\n";
				break;

			case 0x14: // session user requirements
				retval += paramBase + "Sess. user reqs  : 0x";
				retval += Integer.toHexString(data[offset + 2] & 0xff);
				retval += Integer.toHexString(data[offset + 3] & 0xff);
				retval += "\n";
				retval += paramBase + "    --decodes to : ";
				if ((data[offset + 2] & 0x01) != 0)
					retval += "half-duplex; ";
				if ((data[offset + 2] & 0x02) != 0)
					retval += "duplex; ";
				if ((data[offset + 2] & 0x04) != 0)
					retval += "expedited data; ";
				if ((data[offset + 2] & 0x08) != 0)
					retval += "minor sync; ";
				if ((data[offset + 2] & 0x10) != 0)
					retval += "major sync; ";
				if ((data[offset + 2] & 0x20) != 0)
					retval += " resynch; ";
				if ((data[offset + 2] & 0x40) != 0)
					retval += "activity mgt; ";
				if ((data[offset + 2] & 0x80) != 0)
					retval += "negotiated release; ";
				if ((data[offset + 3] & 0x01) != 0)
					retval += "capability data; ";
				if ((data[offset + 3] & 0x02) != 0)
					retval += "exceptions; ";
				if ((data[offset + 3] & 0x04) != 0)
					retval += "typed data ";
				retval += "\n";
				break;

			case 0x16: // proposed version
				retval += paramBase + "Version proposed : 0x";
				// just dump the next byte
				retval += Integer.toHexString(data[offset + 2] & 0xff) + "\n";
				break;

			case 0x21: // linking information
				parameterName = paramBase + "Linking Information  ";
				break;

			case 0x32: // reason code
				retval += paramBase + "Reason code      : 0x";
				param = data[offset + 2] & 0xff;
				retval += Integer.toHexString(param);
				switch (param) {
					case 0:
						retval += " (rejection by called SS-user; reason not specified)\n";
						break;
					case 1:
						retval += " (rejection by called SS-user due to temporary congestion)\n";
						break;
					case 2:
						retval += " (rejection by called SS-user)  Supplementary info follows:\n";
						retval +=
							HexDecoder.hexify(data, offset + 3, ourLi - 1, paramBase + "                    ")
							+ "\n";
						break;
					case 0x81:
						retval += " (session selector unknown)\n";
						break;
					case 0x82:
						retval += " (SS-user not attached to SSAP)\n";
						break;
					case 0x83:
						retval += " (SPM congestion at connect time)\n";
						break;
					case 0x84:
						retval += " (proposed protocol versions not supported)\n";
						break;
					case 0x85:
						retval += " (rejection by the SPM; reason not specified)\n";
						break;
					case 0x86:
						retval += " (rejection by the SPM; implementation restriction)\n";
						break;
					default:
						retval += " (unrecognized reason code)\n";
						break;
				}
				break;

			case 0x33: // calling SSEL
				retval += paramBase + "Calling SSEL     : \"";
				retval += new String(data, offset + 2, ourLi) + "\"\n";
				break;

			case 0x34: // called SSEL
				retval += paramBase + "Called SSEL      : \"";
				retval += new String(data, offset + 2, ourLi) + "\"\n";
				break;

			case 0xc1: // user data
				retval += paramBase + ourLi + " (0x" + Integer.toHexString(ourLi) + ") bytes of user data\n";
				if (RFC1006Decoder.optDecodeMessageAsAsn1) {
					retval += paramBase + "ASN.1 dump of user data follows :\n";
					retval +=
						ASN1Decoder.decodeTLV(
							data,
							offset + 2,
							offset + 2 + ourLi - 1,
							paramBase.length() + 2);
				}

				if (RFC1006Decoder.optDecodeMessageAsHex) {
					retval += paramBase + "Hex dump of user data follows :\n";
					retval += HexDecoder.hexify(data, offset + 2, ourLi, paramBase + "  ");
				}
				break;

			case 0xc2: // extended user data
				retval += paramBase + ourLi + " (0x" + Integer.toHexString(ourLi) + " bytes) of Extended user data\n";
				if (RFC1006Decoder.optDecodeMessageAsAsn1) {
					retval += paramBase + "ASN.1 dump of extended user data follows :\n";
					retval +=
						ASN1Decoder.decodeTLV(
							data,
							offset + 2,
							offset + 2 + ourLi - 1,
							paramBase.length() + 2);
				}

				if (RFC1006Decoder.optDecodeMessageAsHex) {
					retval += paramBase + "Hex dump of extended user data follows :\n";
					retval += HexDecoder.hexify(data, offset + 2, ourLi, paramBase + "  ");
				}
				break;

			default:
				retval += paramBase + "param code #" + param + " not recognized\n";
				break;
		}

		// calling routine requested PI parsing - do it
		if (parameterName != null) {
			int subOffset = offset + 2;
			int subCount = 0;
			int subParamMax = offset + 2 + ourLi;

			// Each sub-parameter takes its LI plus 2 bytes for code and length. For example, a
			// group with LI 7 holding PIs of length 2 and 3 visits offset+2 and offset+6, then
			// stops at offset+11.
			while (subOffset < subParamMax) {
				// use recursion to decode the parameter
				retval +=
					formatParameter(subOffset, parameterName + " PI #" + subCount + " : ");
				// update the internal offset by the last PI's length
				subOffset += (data[subOffset + 1] & 0xff) + 2;
				subCount++;
			}
		}

		return retval;
	}


	/**
	 * Parameter formatter
	 * @param prefixStr the prefix for each output line
	 * @return string formatted SPDU parameters
	 */
	public String formatParameters(final String prefixStr) {
		String retval = "";

		// quick zero-length exit
		if (lengthIndicator == 0) {
			retval += prefixStr + "No SPDU parameters present\n";
			return retval;
		}

		retval += prefixStr + "SPDU parameters :\n";

		int count = 0;
		// This local hides the field of the same name; getParamOffset reads the field.
		int paramOffset = getParamOffset(count);

		while (paramOffset != -1) {
			retval +=
				formatParameter(
					paramOffset,
					prefixStr + "  ");
			// Each call walks again from the first parameter. The loop ends when the walk reaches
			// the end of the parameter block or runs past the buffer.
			paramOffset = getParamOffset(++count);
		}

		return retval;
	}


	/**
	 * Accessor for the length indicator
	 * @return the length indicator value
	 */
	public int getLengthIndicator() {
		return lengthIndicator;
	}


	/**
	 * Parameter offset accessor
	 * @param count the parameter index (zero is first)
	 * @return the offset for the particular parameter
	 */
	private int getParamOffset(final int count) {
		if (lengthIndicator == 0) {
			return -1;
		}

		// This may be -1 when the constructor found no room for parameters, which also ends the
		// caller's loop.
		if (count == 0)
			return paramOffset;

		int paramMax = paramOffset + lengthIndicator;
		int thisParamOffset = paramOffset;
		int counter = 0;
		int paramLen = 0;

		try {
			do {
				paramLen = data [thisParamOffset + 1] & 0xff;
				// Skip one parameter. Landing on or past paramOffset + lengthIndicator means there
				// is no parameter with this index.
				thisParamOffset += paramLen + 2;
				// looks like we have run off the end
				if (thisParamOffset >= paramMax)
					return -1;
			} while (++counter < count);
		} catch (ArrayIndexOutOfBoundsException aiobe) {
			// looks like we have run off the end
			return -1;
		}

		return thisParamOffset;
	}


	/**
	 * SI short name accessor
	 * @return the SI short name
	 */
	public String getSiName() {
		return siName;
	}


	/**
	 * SI type accessor
	 * @return the SI type
	 */
	public int getSpduType() {
		return spduType;
	}


	/**
	 * Accessor for the user info encapsulated in the SPDU
	 * @return the raw user data from the SPDU
	 */
	public byte [] getUserInfo() {
		if (userInfoOffset == -1)
			return null;

		// The caller gets a fresh array each time. It is null when there is no user info.
		byte [] retval = new byte[userInfoLen];
		System.arraycopy(data, userInfoOffset, retval, 0, userInfoLen);

		return retval;
	}
}
