/*
 * Drives a SnooperGui through its named Swing components: find walks the container tree by name,
 * and textOf reads a text pane on the event dispatch thread so text added by queued events is
 * seen. One test starts a proxy in front of a loopback echo server, sends bytes through it, checks
 * the hex text in the connection's tab, then shuts the connection and removes the tab. The other
 * checks the decoder combo, the RFC1006 options and that a port which is no number starts no
 * proxy.
 */
package com.prinonia.snooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.net.InetAddress;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class SnooperGuiTest {

    /** the component of this name inside c */
    @SuppressWarnings("unchecked")
    static <T extends Component> T find (Container c, String name) {
        // Depth-first over the children in order: a child named name is returned before any deeper
        // match, and null comes back when nothing matches.
        for (Component child : c.getComponents()) {
            if (name.equals(child.getName()))
                return (T) child;
            if (child instanceof Container) {
                T found = find((Container) child, name);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /** the text of a component once the Swing events queued so far have run */
    static String textOf (JTextPane pane) {
        AtomicReference<String> text = new AtomicReference<>();
        try {
            // invokeAndWait runs after the events queued earlier, so the read sees text they
            // added; any failure, interruption included, becomes an IllegalStateException.
            SwingUtilities.invokeAndWait(() -> text.set(pane.getText()));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return text.get();
    }

    @Test
    public void snoopsEachConnectionIntoATab () throws Exception {
        SnooperGui gui = new SnooperGui();
        JButton button = find(gui, "startStopButton");
        JTabbedPane tabs = find(gui, "JTabbedPane1");
        try (TestSupport.EchoServer echo = new TestSupport.EchoServer()) {
            ((JTextField) find(gui, "serverNameTextField")).setText("localhost");
            ((JTextField) find(gui, "serverPortTextField")).setText(Integer.toString(echo.port()));
            ((JTextField) find(gui, "listenPortTextField")).setText("0");
            // Listen port 0 lets the system pick a free port, read back below from
            // gui.proxy.listeningSocket; the click starts listening and changes the button text.
            button.doClick();
            assertEquals("Abort connections and stop listening", button.getText());

            try (Socket client = new Socket(InetAddress.getLoopbackAddress(), gui.proxy.listeningSocket.getLocalPort())) {
                client.getOutputStream().write("hello".getBytes());
                // The 5-byte echo coming back proves the bytes passed through the proxy to the
                // echo server and back.
                assertEquals("hello", new String(client.getInputStream().readNBytes(5)));
                ConnectionDetailsPanel cdp = (ConnectionDetailsPanel) tabs.getComponentAt(0);
                JTextPane pane = find(cdp, "JTextPane1");
                // The tab's text fills in asynchronously, so this polls until the hex dump of
                // hello appears twice, for the bytes sent and their echo.
                String text = TestSupport.waitFor(() -> textOf(pane), "0000 : 68  65  6C  6C  6F  \n\n\n\n", 2);
                // The default decoder is the hex one, and the title names the server host and
                // port.
                assertEquals("HexDecoder to localhost:" + echo.port(), tabs.getTitleAt(0));
                assertTrue(text, text.contains(" has requested a connection\n"));
                assertEquals(text, 2, TestSupport.count(text, "0000 : 68  65  6C  6C  6F  "));

                // Shutdown ends the connection, then the same button removes the tab
                JButton shutdown = find(cdp, "shutdownButton");
                shutdown.doClick();
                // The button text is appended after the pane text, so Remove appearing means the
                // connection has ended.
                TestSupport.waitFor(() -> textOf(pane) + shutdown.getText(), "Remove", 1);
                assertTrue(textOf(pane).contains("\nConnection shut down by "));
                assertTrue(cdp.getTitle(), cdp.getTitle().startsWith("Inactive :Connection #1 from "));
                // Once the connection is inactive the same button removes its tab, leaving none.
                shutdown.doClick();
                assertEquals(0, tabs.getTabCount());
            }

            // The second click on the main button stops listening and restores its first text.
            button.doClick();
            assertEquals("Start listening for clients", button.getText());
        }
    }

    @Test
    public void decoderChoiceAndBadPort () {
        SnooperGui gui = new SnooperGui();
        JComboBox<?> combo = find(gui, "decoderCombo");
        assertEquals("LDAP Decoder  1.0", combo.getItemAt(2));
        JTextField serverPort = find(gui, "serverPortTextField");
        JTextField listenPort = find(gui, "listenPortTextField");

        // RFC1006 shows its four options and fills the empty ports with 102
        combo.setSelectedIndex(4);
        JPanel options = find(gui, "optionsPanel");
        // The RFC1006 options sit in the first component of the options panel.
        Container rfc1006Options = (Container) options.getComponent(0);
        assertEquals(4, rfc1006Options.getComponentCount());
        assertTrue(rfc1006Options.getComponent(0) instanceof JCheckBox);
        assertEquals("102", serverPort.getText());
        assertEquals("102", listenPort.getText());

        // a port that is no number starts nothing
        serverPort.setText("abc");
        JButton button = find(gui, "startStopButton");
        button.doClick();
        // Starting with the port abc leaves proxy null and the button still offering to start.
        assertNull(gui.proxy);
        assertEquals("Start listening for clients", button.getText());
    }
}
