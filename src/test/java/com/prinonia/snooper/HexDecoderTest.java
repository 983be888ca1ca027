/*
 * Dumps an 18-byte chunk through HexDecoder in two styles. In classic style each 16-byte row gets
 * a character line above its hex line; in x500dump style hex and text share a line. The dump style
 * is static, so the After method restores classic style for the other tests.
 */
package com.prinonia.snooper;

import static com.prinonia.snooper.TestSupport.attach;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class HexDecoderTest {

    @After
    public void restoreClassicStyle () {
        HexDecoder.setDumpStyle(HexDecoder.DS_CLASSIC);
    }

    @Test
    public void dumpsEachChunkInBothStyles () {
        HexDecoder decoder = new HexDecoder();
        TestSupport.TextSink sink = attach(decoder);
        byte[] data = "ABCDEFGHIJKLMNOPQ\n".getBytes();

        decoder.decodeData(data);
        String classic = sink.toString();
        assertTrue(classic, classic.contains(" : test\n"));
        assertTrue(classic, classic.contains("0000 :  A   B   C"));
        assertTrue(classic, classic.contains("0000 : 41  42  43  44  45  46  47  48  49  4A  4B  4C  4D  4E  4F  50  \n"));
        // The seventeenth and eighteenth bytes start a second row at offset 0x10, and the newline
        // shows as a dot.
        assertTrue(classic, classic.contains("0010 :  Q   .  \n0010 : 51  0A  \n"));

        HexDecoder.setDumpStyle(HexDecoder.DS_X500DUMP);
        sink.text.setLength(0);
        decoder.decodeData(data);
        String x500 = sink.toString();
        assertTrue(x500, x500.contains("\n41 42 43 44 45 46 47 48 49 4a 4b 4c 4d 4e 4f 50    ABCDEFGHIJKLMNOP\n"));
        // the short last line is padded so its text lines up
        assertTrue(x500, x500.contains("\n51 0a " + " ".repeat(42) + "   Q \n"));
    }
}
