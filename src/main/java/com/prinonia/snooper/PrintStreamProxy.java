package com.prinonia.snooper;

import com.prinonia.util.PrinoniaLogHandler;

import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.util.logging.Logger;

/** This extended version of ProxyServer writes the hex dumps etc to a
 *  PrintStream instance.
 */
public class PrintStreamProxy extends ProxyServer
{
   /** logging utility
   */
   private static Logger logger = PrinoniaLogHandler.getLogger();

   /** The PrintStream to be used for writing the hex dumps
   */
   protected PrintStream printStream;

   /** Constructor
   */
   public PrintStreamProxy(InetAddress server, int serverPort, int listenPort, Class decoderClass, PrintStream printStream)
                                                                                         throws IOException, ClassNotFoundException
   {
      // printStream is assigned only afterwards and is unset while the super constructor runs.
      this(server, serverPort, listenPort, decoderClass, PrintStreamSink.class);

      this.printStream= printStream;
   }

   private PrintStreamProxy(InetAddress server, int serverPort, int listenPort, Class decoderClass, Class sinkClass) throws IOException
   {
      super(server, serverPort, listenPort, decoderClass, sinkClass);
   }

   /** Sets up the Decoder for the client to server channel
   */
   protected Decoder setupClientDecoder(InetAddress client)
   {
      // Each connection gets a new sink, and all of them write to the same PrintStream.
      DecoderSink ds = new PrintStreamSink(printStream);

      try
      {
         // newInstance needs an accessible no-argument constructor; any failure here returns null.
         Decoder d = (Decoder)decoderClass.newInstance();

         d.setSink(ds);
         // getHostName may perform a reverse DNS lookup.
         d.setName("Message from "+ client.getHostName()+ " to "+ server.getHostName()+ ":"+ serverPort);

         return d;
      }
      catch(Exception e)
      {
         logger.info("PrintStreamProxy, Error instantiating clientDecoder : "+ e);
         return null;
      }
   }

   /** Sets up the Decoder for the server to client channel
   */
   protected Decoder setupServerDecoder()
   {
      DecoderSink ds = new PrintStreamSink(printStream);

      try
      {
         Decoder d = (Decoder)decoderClass.newInstance();

         d.setSink(ds);

         d.setName("Message from "+ server.getHostName()+ ":"+ serverPort);

         return d;
      }
      catch(Exception e)
      {
         logger.info("PrintStreamProxy, Error instantiating serverDecoder : "+ e);
         return null;
      }
   }
}
