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
	/** a list of the classes that represent the available decoders */
	private static Class[] decoders;
	static Class hexDecoderClass;
	static Class asn1DecoderClass;
	static Class ldapDecoderClass;
	static Class sslDecoderClass;
	static Class rfc1006DecoderClass;
	static {
		// Menu entry n is cs[n-1]. A missing class fails class initialisation with
		// NoClassDefFoundError.
		Class[] cs = new Class[5];
		Class c = hexDecoderClass;
		if (c == null) {
			try {
				c = Class.forName("com.prinonia.snooper.HexDecoder");
			} catch (java.lang.ClassNotFoundException ex) {
				throw new NoClassDefFoundError(ex.getMessage());
			}
			hexDecoderClass = c;
		}
		cs[0] = c;
		Class c1 = asn1DecoderClass;
		if (c1 == null) {
			try {
				c1 = Class.forName("com.prinonia.snooper.ASN1Decoder");
			} catch (java.lang.ClassNotFoundException ex) {
				throw new NoClassDefFoundError(ex.getMessage());
			}
			asn1DecoderClass = c1;
		}
		cs[1] = c1;
		Class c2 = ldapDecoderClass;
		if (c2 == null) {
			try {
				c2 = Class.forName("com.prinonia.snooper.LDAPDecoder");
			} catch (java.lang.ClassNotFoundException ex) {
				throw new NoClassDefFoundError(ex.getMessage());
			}
			ldapDecoderClass = c2;
		}
		cs[2] = c2;
		Class c3 = sslDecoderClass;
		if (c3 == null) {
			try {
				c3 = Class.forName("com.prinonia.snooper.SSLDecoder");
			} catch (java.lang.ClassNotFoundException ex) {
				throw new NoClassDefFoundError(ex.getMessage());
			}
			sslDecoderClass = c3;
		}
		cs[3] = c3;
		Class c4 = rfc1006DecoderClass;
		if (c4 == null) {
			try {
				c4 = Class.forName("com.prinonia.snooper.RFC1006Decoder");
			} catch (java.lang.ClassNotFoundException ex) {
				throw new NoClassDefFoundError(ex.getMessage());
			}
			rfc1006DecoderClass = c4;
		}
		cs[4] = c4;
		decoders = cs;
	}
	public static void main (String[] args) {
		System.out.println("ConsoleSnoop v2.0");
		// Exactly four arguments turn on INFO logging; the fourth argument's value is never read.
		if (args.length==4) {
			// apply the trace option
			logger.setLevel(Level.INFO);
		} else {
			logger.setLevel(Level.WARNING);
		}
		logger.log(Level.INFO, "ConsoleSnoop is initializing");
		// This is checked after logging setup, so the initializing message only shows in trace
		// mode.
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
					// A fresh instance of each decoder is made every time the menu prints, only
					// for its name and version. A class without a public no-argument constructor,
					// or one that is not a Decoder, ends the program as if exit were chosen.
					Decoder d = (Decoder)decoderClass.newInstance();
					String fullName = d.getName()+" "+d.getVersion();
					System.out.println ((i+1) + " : " + fullName);
				}
				System.out.println();
				System.out.print("Decoder ? ");
				ans = sysIn.readLine();
				decoderChoice = Integer.parseInt(ans);
				// Out-of-range numbers show the menu again. Text that is not a number, or end of
				// input, exits.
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
		// Daemon, so once main returns after ENTER the JVM ends without waiting for the proxy.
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
