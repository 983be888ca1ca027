package com.prinonia.snooper;

/** a class related to decoding the data coming from the Snooper
 */
public abstract class DecoderSink {
	/**
	 * Decoder.close() forwards here; sendToSink receives each piece of decoded text.
	 */
	private static final String moduleVersion = "1.0";
	/**
	 * close any underlying resources.
	 * The default behaviour is to do nothing, override it if you must to do something
	 * in particular
	 */
	protected void close() {
		// do nothing
	}
	/** Sink for the text-ified output of a decoder
	 */
	public abstract void sendToSink (String s);
}
