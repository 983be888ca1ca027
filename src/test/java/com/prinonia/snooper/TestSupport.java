package com.prinonia.snooper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.Supplier;

/** Test helpers: a sink that keeps a decoder's text, a loopback echo server, and waiting. */
class TestSupport {

    /** Keeps all text a decoder sends. */
    static class TextSink extends DecoderSink {
        final StringBuffer text = new StringBuffer();

        public void sendToSink (String s) {
            text.append(s);
        }

        public String toString () {
            return text.toString();
        }
    }

    /** Gives the decoder a new TextSink and the name "test", and returns the sink. */
    static TextSink attach (Decoder decoder) {
        TextSink sink = new TextSink();
        decoder.setSink(sink);
        decoder.setName("test");
        return sink;
    }

    /** What the decoder shows for these reads. */
    static String decode (Decoder decoder, byte[]... reads) {
        TextSink sink = attach(decoder);
        for (byte[] read : reads)
            decoder.decodeData(read);
        return sink.toString();
    }

    /** The bytes of the hex pairs in s, e.g. "30 03 02 01 05". */
    static byte[] bytes (String s) {
        String[] pairs = s.trim().split("\\s+");
        byte[] b = new byte[pairs.length];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) Integer.parseInt(pairs[i], 16);
        return b;
    }

    static byte[] resource (String name) {
        try (InputStream in = TestSupport.class.getResourceAsStream(name)) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Waits up to 20 seconds for text to contain wanted the given times, and returns the text. */
    static String waitFor (Supplier<String> text, String wanted, int times) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        String s = text.get();
        while (count(s, wanted) < times && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            s = text.get();
        }
        return s;
    }

    static int count (String text, String part) {
        int n = 0;
        for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1))
            n++;
        return n;
    }

    /** Sends message through a client connection to port on loopback and reads its echo. */
    static String converse (int port, String message) throws IOException {
        try (Socket client = new Socket(InetAddress.getLoopbackAddress(), port)) {
            client.getOutputStream().write(message.getBytes());
            return new String(client.getInputStream().readNBytes(message.length()));
        }
    }

    /** A loopback server on an ephemeral port that echoes each connection's bytes. */
    static class EchoServer implements AutoCloseable {
        final ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());

        EchoServer () throws IOException {
            Thread t = new Thread(this::serve);
            t.setDaemon(true);
            t.start();
        }

        int port () {
            return socket.getLocalPort();
        }

        private void serve () {
            try {
                while (true) {
                    Socket s = socket.accept();
                    Thread t = new Thread(() -> echo(s));
                    t.setDaemon(true);
                    t.start();
                }
            } catch (IOException e) {
                // closed
            }
        }

        private static void echo (Socket s) {
            try (s) {
                s.getInputStream().transferTo(s.getOutputStream());
            } catch (IOException e) {
                // the proxy closed the connection
            }
        }

        public void close () throws IOException {
            socket.close();
        }
    }
}
