/*
 * Runs a console proxy that decodes traffic. It reads the server host, server port and listen port
 * from the arguments, asks the user on standard input to pick a decoder from a numbered menu, and
 * then runs a PrintStreamProxy that writes decoded traffic to System.out. The main thread then
 * waits for one input line while the proxy runs on a daemon thread.
 */
package com.prinonia.snooper;

import com.prinonia.util.PrinoniaLogHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ConsoleSnoop {
	private static final String moduleVersion = "2.0";
	private static Logger logger = PrinoniaLogHandler.getLogger();
	/** a list of the classes that represent the available decoders; menu entry n is decoders[n-1] */
	private static Class[] decoders = {HexDecoder.class,
	                                   ASN1Decoder.class,
	                                   LDAPDecoder.class,
	                                   SSLDecoder.class,
	                                   RFC1006Decoder.class};
	public static void main (String[] args) {
		System.out.println("ConsoleSnoop v2.0");
		// Only exactly four arguments raise the level to INFO; any other count keeps WARNING.
		if (args.length==4) {
			// apply the trace option
			logger.setLevel(Level.INFO);
		} else {
			logger.setLevel(Level.WARNING);
		}
		logger.log(Level.INFO, "ConsoleSnoop is initializing");
		if (args.length<3) {
			System.out.println("Usage : java <prog> [server] [server-port] [listen-port] <trace>");
			return;
		}
		BufferedReader sysIn = new BufferedReader (new InputStreamReader(System.in));
		String ans;
		int decoderChoice = 0;
		while (true) {
			try {
				System.out.println ("Please choose decoder type (0 for exit) ");
				for (int i=0; i<decoders.length; i++) {
					Class decoderClass = decoders[i];
					// Each menu pass creates every decoder through its no-argument constructor
					// just to show its name and version, and any failure here exits.
					Decoder d = (Decoder)decoderClass.newInstance();
					String fullName = d.getName()+" "+d.getVersion();
					System.out.println ((i+1) + " : " + fullName);
				}
				System.out.println();
				System.out.print("Decoder ? ");
				ans = sysIn.readLine();
				decoderChoice = Integer.parseInt(ans);
				// An in-range number leaves the loop. A value such as 7 or -1 shows the menu
				// again, while non-numeric input throws and becomes 0, which exits.
				if (decoderChoice<0 || decoderChoice>decoders.length)
					continue;	// try again
			} catch (Exception e) {
				// unreadable answer or unusable decoder: exit
				decoderChoice = 0;
			}
			break;
		}
		if (decoderChoice==0) {
			// exit selected
			return;
		}
		// Menu entry n maps to decoders[n-1], so 2 selects ASN1Decoder.
		Class decoderClass = decoders[decoderChoice-1];
		InetAddress server = null;
		int serverPort;
		int listenPort;
		ProxyServer ps = null;
		try {
			server = InetAddress.getByName(args[0]);
			serverPort = Integer.parseInt(args[1]);
			listenPort = Integer.parseInt(args[2]);
			System.out.println ("listening on "+listenPort+", will redirect to "+args[0]+":"+serverPort);
			ps = new PrintStreamProxy (server, serverPort, listenPort, decoderClass, System.out);
		} catch (Exception e) {
			System.out.println ("failed to initialize, "+e);
			return;
		}
		Thread t = new Thread (ps);
		logger.info ("starting proxyserver");
		// As a daemon, the proxy thread does not keep the JVM alive once main returns after ENTER.
		t.setDaemon(true);
		t.start();
		System.out.println("Type ENTER to terminate the program : ");
		BufferedReader i = new BufferedReader (new InputStreamReader (System.in));
		try {
			i.readLine();
		} catch (IOException e) {
			// ignore errors
		}
		System.out.println("ConsoleSnoop exiting");
	}
}
