package com.prinonia.snooper;

import com.prinonia.util.PrinoniaLogHandler;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Vector;
import java.util.logging.Logger;

import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

/*****
 * As well as adding a GUI to the functionality of the ProxyServer class,
 * this class also allows for multiple simultaneous connections.
 *
 */

public class CDPProxy extends ProxyServer {

    private static final String moduleVersion = "1.0";

    private static Logger logger = PrinoniaLogHandler.getLogger();
    
    protected JTabbedPane tabbedPane;

    private final String serverName;

    /**
     * Indexed by connectionCount. Slots are null once a connection is removed or its decoder could
     * not be created.
     */
    protected Vector cdpVector = null;   // the set of CDPs we use
    
    // create an instance, using the given decoder and sink classes
    private CDPProxy (InetAddress server, int serverPort, int listenPort,
            Class decoderClass, Class sinkClass) throws IOException {

        super (server, serverPort, listenPort, decoderClass, sinkClass);
        serverName = server.getHostName()+":"+serverPort;
        
        logger.info ("CDPProxy initialised for " + serverName);

        // create the list of CDP tabs
        // we get one new tab for each connection (in setupClientDecoder method)
        cdpVector = new Vector();

    }
    
    public CDPProxy (InetAddress server, int serverPort, int listenPort, 
            JTabbedPane tabbedPane, Class decoderClass) 
            throws IOException, ClassNotFoundException {
        this (server, serverPort, listenPort, decoderClass, CDPSink.class);
        this.tabbedPane = tabbedPane;
    }

    // shut down, clear out our tab pane, and return
    protected void cleanup () {
        // removeConnection skips slots that are already null, so earlier removals are harmless
        // here.
        for (int i=0; i<connectionCount; i++)
            removeConnection (i);
        super.cleanup();
    }

    // create the TWSow, get its its parent CDP, get a new tab
    // into which to insert the UI, and so on
    protected TwowaySnooper createTwowaySnooper (Socket clientSocket,
            Decoder clientDecoder, Decoder serverDecoder) {

        // this is our CDP - the new connection will have long been
        // created before we get here
        ConnectionDetailsPanel cdp = (ConnectionDetailsPanel) 
                cdpVector.get (connectionCount);

        // our tab-heading names the decoder and the end-server
        String decoderName = decoderClass.getName();
        // strip off any package information
        if (decoderName.lastIndexOf (".") != -1)
            decoderName = decoderName.substring 
                    (decoderName.lastIndexOf (".")+1);
        String tabTitle = decoderName + " to " + serverName;
        
        // remember this for future use
        final int newPos = tabbedPane.getTabCount();

        // insert the new CDP as a tab so that the user can see it
        tabbedPane.insertTab (tabTitle, null, cdp, null, newPos);

        // create the TWSow
        TwowaySnooper tws = super.createTwowaySnooper 
            (clientSocket, clientDecoder, serverDecoder);

        // set up the CDP - creation of the TWS will have opened
        // all sorts of threads, so we need to set it up now
        cdp.tws = tws;
        // select it
        SwingUtilities.invokeLater(new Runnable () {
            // Runs later on the Swing event thread.
            public void run () { tabbedPane.setSelectedIndex(newPos); }
        });

        // if we weren't able to create a TWSo for some reason, clean up also
        if (tws == null) removeConnection (connectionCount);

        // return either created TWSow, or null
        return tws;

    }

    // shut down the given CDP, remove from vector
    protected void removeConnection (int index) {
        logger.info("CDPProxy removeConnection #" + index );
        ConnectionDetailsPanel cdp = 
                (ConnectionDetailsPanel) cdpVector.get (index);
        if (cdp != null) {
            // Clearing under the lock matches the locked resize in setupClientDecoder. Shutdown
            // runs outside the lock.
            synchronized (this) {
                cdpVector.set(index, null);
            }
            cdp.shutdown(null);
        }
    }

    // create a CDP, add it to the CDP vector, and get a Decoder
    // instance.  If the Decoder class cannot be instantiated
    // null is returned.
    // BEWARE WHEN EXTENDING THIS!
    protected Decoder setupClientDecoder (InetAddress client) {
        // create a new CDP ..
        ConnectionDetailsPanel cdp = new ConnectionDetailsPanel();
        // .. and add it to the vector
        synchronized (this) {
	        // Grows the vector, padding with nulls, so the index connectionCount exists before
	        // set.
	        cdpVector.setSize (connectionCount + 1);
	        cdpVector.set (connectionCount, cdp);
        }
        // let's tell the popup what's going on
        String clientName = client.getHostName();
        String cdpTitle = "Connection #" + connectionCount +
            " from " + clientName + " to " + serverName;
        cdp.setTitle (cdpTitle);
        // Source 0 is client-to-server and source 1 is server-to-client. The CDPSink ids 0 and 1
        // below rely on this order.
        cdp.setNumSources (2);   // we have 2 dataflow directions
        // the individual dataflow directions have names
        cdp.setSourceName(0, "data from " + clientName +
            " to " + serverName);
        cdp.setSourceName(1, "data from " + serverName +
            " to " + clientName);
        // now we can get a sink and set it up
        CDPSink cs = new CDPSink (cdp,0);
        // .. and now we can get a Decoder instance
        try {
            Decoder d = (Decoder) decoderClass.newInstance();
            d.setSink (cs);
            d.setName ("Message from " + clientName + 
                    " to " + serverName);
            return d;
        } catch (Exception e) {
            logger.info("CDPProxy, error instantiating clientDecoder : " + e);
            // set it back to null so it can be cleaned up
            cdpVector.set(connectionCount, null);
            return null;
        }
    }

    // set-up a Decoder for the server side of the comms
    // Just get the right CDP from the vector, get a new Sink,
    // and create a new Decoder, and then return the Decoder.
    protected Decoder setupServerDecoder () {
        ConnectionDetailsPanel cdp = (ConnectionDetailsPanel) 
            (cdpVector.get (connectionCount));
        CDPSink cs = new CDPSink (cdp,1);
        try {
	        Decoder d = (Decoder) decoderClass.newInstance();
	        d.setSink (cs);
            // Reuses source 1's name, the server-to-client direction.
            d.setName (cdp.getSourceName(1));
	        return d;
        } catch (Exception e) {
            logger.info("CDPProxy, error instantiating serverDecoder : " + e);
            // set it back to null so it can be cleaned up
            cdpVector.set(connectionCount, null);
            return null;
        }
    }
}
