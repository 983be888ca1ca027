/*
 * Drives the console snooper in three ways. A proxy relays a loopback conversation to an echo
 * server and prints both directions in hex. A proxy whose decoder cannot be made closes each
 * client but goes on listening. ConsoleSnoop.main prints its usage line, shows its decoder menu
 * again after an out-of-range choice, and reports a port that is not a number. run swaps standard
 * input and output around one call of main and restores both in finally.
 */
package com.prinonia.snooper;

import static com.prinonia.snooper.TestSupport.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.Socket;

import org.junit.Test;

public class ConsoleSnoopTest {

    /** what ConsoleSnoop.main prints with these arguments and this typed input */
    static String run (String input, String... args) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        InputStream stdin = System.in;
        try {
            System.setOut(new PrintStream(out, true));
            System.setIn(new ByteArrayInputStream(input.getBytes()));
            ConsoleSnoop.main(args);
        } finally {
            System.setOut(stdout);
            System.setIn(stdin);
        }
        return out.toString();
    }

    @Test
    public void proxyPrintsBothDirectionsDecoded () throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String text;
        try (TestSupport.EchoServer echo = new TestSupport.EchoServer()) {
            InetAddress server = InetAddress.getLoopbackAddress();
            // Listen port 0 lets the proxy take a free port, which the test reads back from
            // listeningSocket. Output goes to out instead of the console.
            PrintStreamProxy proxy = new PrintStreamProxy(server, echo.port(), 0, HexDecoder.class,
                                                          new PrintStream(out, true));
            Thread t = new Thread(proxy);
            t.setDaemon(true);
            t.start();
            assertEquals("hello", TestSupport.converse(proxy.listeningSocket.getLocalPort(), "hello"));
            // The proxy prints from its own thread, so the test polls the output until the
            // shutdown line appears.
            text = TestSupport.waitFor(out::toString, "Connection shut down by", 1);
            proxy.shutdown();
        }
        assertTrue(text, text.contains(" has requested a connection\n"));
        assertTrue(text, text.contains(" : Message from "));
        // The five bytes of "hello" are dumped once on the way to the server and once on the way
        // back, so the line appears twice.
        assertEquals(text, 2, count(text, "0000 : 68  65  6C  6C  6F  "));
        assertTrue(text, text.contains("\nConnection shut down by "));
    }

    @Test
    public void aDecoderThatCannotBeMadeDropsOnlyItsConnection () throws Exception {
        InetAddress server = InetAddress.getLoopbackAddress();
        // With Decoder.class as the decoder class, no decoder is made for an accepted client and
        // its connection is closed.
        PrintStreamProxy proxy = new PrintStreamProxy(server, 1, 0, Decoder.class, new PrintStream(new ByteArrayOutputStream()));
        Thread t = new Thread(proxy);
        t.setDaemon(true);
        t.start();
        try {
            // the proxy goes on listening, so the second client is dropped the same way
            for (int i = 0; i < 2; i++) {
                try (Socket client = new Socket(server, proxy.listeningSocket.getLocalPort())) {
                    // A read of -1 means the proxy closed the client; the timeout makes the test
                    // fail instead of hang if it does not.
                    client.setSoTimeout(5000);
                    assertEquals(-1, client.getInputStream().read());
                }
            }
        } finally {
            proxy.shutdown();
        }
    }

    @Test
    public void usageMenuAndFailures () {
        // With only a server and a port given, main prints the usage line.
        assertTrue(run("", "localhost", "1").contains(
                "Usage : java <prog> [server] [server-port] [listen-port] <trace>"));

        // out of range shows the menu again; a port that is no number fails
        String text = run("9\n3\n", "localhost", "notaport", "0");
        assertEquals(text, 2, count(text, "3 : LDAP Decoder 1.0\n"));
        assertTrue(text, text.contains("1 : Simple Hex Decoder 1.0\n2 : ASN.1 Decoder 1.0\n"));
        assertTrue(text, text.contains("4 : SSL Decoder V1.0\n5 : RFC1006 Decoder 1.0\n"));
        assertTrue(text, text.contains("failed to initialize, java.lang.NumberFormatException"));

        // An answer that is not a menu number means no proxy starts listening.
        text = run("no\n", "localhost", "1", "0");
        assertFalse(text, text.contains("listening on"));
    }
}
