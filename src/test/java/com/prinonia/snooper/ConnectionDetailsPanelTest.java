/*
 * Checks that clearing a source's checkbox keeps that source's text out of the text pane, that a
 * source keeps the name it was given, and that the clear button empties the pane.
 */
package com.prinonia.snooper;

import static org.junit.Assert.assertEquals;

import javax.swing.JButton;

import org.junit.Test;

public class ConnectionDetailsPanelTest {

    @Test
    public void checkBoxesFilterTheirSourceAndClearEmpties () {
        ConnectionDetailsPanel cdp = new ConnectionDetailsPanel();
        cdp.setNumSources(2);
        cdp.setSourceName(1, "data from server");
        // The box is cleared before any text arrives, so source 1's line never reaches the pane.
        cdp.checkBoxes[1].setSelected(false);
        cdp.appendText("from client\n", 0);
        cdp.appendText("from server\n", 1);
        javax.swing.JTextPane pane = SnooperGuiTest.find(cdp, "JTextPane1");
        assertEquals("from client\n", SnooperGuiTest.textOf(pane));
        assertEquals("data from server", cdp.getSourceName(1));

        ((JButton) SnooperGuiTest.find(cdp, "clearButton")).doClick();
        assertEquals("", SnooperGuiTest.textOf(pane));
    }
}
