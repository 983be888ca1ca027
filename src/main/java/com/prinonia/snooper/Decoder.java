package com.prinonia.snooper;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JPanel;

/** a class related to decoding the data coming from the Snooper.
 */
public abstract class Decoder {
	private static final String moduleVersion = "1.0";
	/** where the decoded text is sent
	 */
	protected DecoderSink sink = null;
	/** a nice name for this decoder
	 */
	protected String decoderName = null;
	/** when was the last frame decoded
	 */
	private Date timestamp = null;
	
	//
	// convenience methods and data here
	//
	public static final String dateFormatPattern = "dd-MMM-yyyy HH:mm:ss.SSS";
	public static final SimpleDateFormat dateFormat = new SimpleDateFormat(dateFormatPattern);
	/** convert a byte to 2 hex chars
	 * @param b the value to convert
	 * @return a string representing the value of the byte 
	 */
	public static final String byteToHex (byte b) {
		// Masking maps the signed byte to 0..255: (byte)-1 gives 255, "ff", "FF"; 10 gives "a",
		// padded to "0A".
		int i = b & 0xff;
		String s = Integer.toString(i,16);
		if (s.length()==1)
			s = "0" + s;
		return s.toUpperCase();
	}
	// end convenience methods and data
	/** close any underlying data etc and stop the sink */
	public void close() {
		// Unlike displayMessage, this expects a sink to have been set.
		sink.close();
	}
	/** this is the usual decoding method : task this byte array, which is assumed to
	 * be a stand-alone item, and decode it as much as possible
	 */
	public abstract void decodeData (byte[] b);
	/** this is the decoding method required when a byte array is actually data from a stream
	 * of information
	 * @param length the number of bytes of b to decode
	 */
	public abstract void decodeData (byte[] b, int length);
	/**
	 * this sends a message to the sink, if one is set
	 */
	public synchronized void displayMessage (String s) {
		// Synchronized, so messages from several threads reach the sink one at a time per decoder.
		if (sink != null) {
			sink.sendToSink (s);
		}
	}
	/** return the default port suitable for this type of decoder.
	 * @return the default port for this type of decoder or <b>-1</b> if no such port exists
	 */
	public int getDefaultPort() {
		// Decoder subclasses may return the actual default port
		return -1;
	}
	/**
	 * @return a nice and human readable name for this decoder
	 */
	public String getName() {
		return "Unnamed decoder";
	}
	/** if this decoder has some configurable options, then this should return
	 * a JPanel containing whatever widgets are relevant
	 */
	public JPanel getOptionsPanel() {
		return null;
	}
	// convenience
	public static String getTimeNow() {
		// SimpleDateFormat is not thread-safe, and decoders of several connections share it.
		synchronized (dateFormat) {
			return dateFormat.format(new Date());
		}
	}
	/** returns the time at which the last frame was decoded (date and time) */
	public String getTimestamp() {
		// Empty until setTimestamp has run.
		if (timestamp == null)
			return "";
		synchronized (dateFormat) {
			return dateFormat.format(timestamp);
		}
	}
	/**
	 * @return the version of this decoder
	 */
	public String getVersion() {
		// This class's private "1.0" unless a subclass overrides the method.
		return moduleVersion;
	}
	/** convenience code - returns a copy of the string in which every character that
	 * Character.isISOControl() accepts is replaced by '.'
	 */
	public static final String makePrintable (String s) {
		// e.g. "a\r\nb" becomes "a..b".
		if (s==null) {
			return null;
		} else if (s.length()==0) {
			return s;
		}
		char[] c = s.toCharArray();
		for (int i=0; i<c.length; i++) {
			if (Character.isISOControl(c[i])) {
				c[i] = '.';
			}
		}
		return new String (c);
	}
	/** set the nice name for this decoder
	 */
	public void setName (String s) {
		// Stored in decoderName only; getName() returns its fixed text unless overridden.
		decoderName = s;
	}
	/** set the sink for this decoder - the decoder will send the strings generated
	 * from the decoding to it
	 */
	public void setSink (DecoderSink p) {
		sink = p;
	}
	/** set the timestamp for the last frame to be decoded
	 */
	protected void setTimestamp() {
		timestamp = new Date();
	}
}
