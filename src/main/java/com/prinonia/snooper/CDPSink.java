package com.prinonia.snooper;

/*****
 * CDPSink.java
 * <br>Sends a Decoder class's output to a ConnectionDetailsPanel.
 *
 */

public class CDPSink extends DecoderSink {
    
    private static final String moduleVersion = "1.0";

    protected ConnectionDetailsPanel outputPanel = null;
    protected int id;
    
	/**
	 * id picks which source of the panel receives text, 0 or 1 as CDPProxy assigns.
	 */
	public CDPSink (ConnectionDetailsPanel panel, int id) {
        outputPanel = panel;
        this.id = id;
	}
	
    /**
     * Shuts the panel down before the base close runs.
     */
    protected void close () {
        if (outputPanel != null)
            outputPanel.shutdown (null);
        super.close();
    }

    // append data to the panel's text for this source
    public void sendToSink (String s) {
         // add this data to the appropriate sink
         outputPanel.appendText (s,id);
    }
}
