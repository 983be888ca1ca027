/*
 * Prints each decoded string unchanged, with no added newline, to a PrintStream, which is standard
 * output when none is given.
 */
package com.prinonia.snooper;

import java.io.PrintStream;

public class PrintStreamSink extends DecoderSink
{
   private PrintStream printStream = null;

   public PrintStreamSink()
   {
      this(System.out);
   }

   public PrintStreamSink(PrintStream printStream)
   {
      this.printStream = printStream;

   }

   public void sendToSink(String s)
   {
      printStream.print(s);
   }
}
