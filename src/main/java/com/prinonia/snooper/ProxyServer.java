package com.prinonia.snooper;

import com.prinonia.util.PrinoniaLogHandler;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Stack;
import java.util.logging.Logger;

/**
 * Listens on a local port. For each accepted client it opens a TwowaySnooper to server:serverPort
 * on its own thread, using decoders that the subclass builds per connection.
 */
public abstract class ProxyServer implements Runnable
{
   private static final String moduleVersion = "1.0";

   /** logging utility
    */
   private static Logger logger = PrinoniaLogHandler.getLogger();

   /*  references to the classes for the decoders and the
    *  decoder sinks, which are instantiated for each
    *  client connection.
    */

   /** the class of the Decoder for the protocol in use
    */
   protected Class decoderClass    = null;

   /** the Class of the sink to send messages to, must be
    *  derived from DecoderSink
    */
   protected Class sinkClass       = null;

   /** The socket being listened on
    */
   protected ServerSocket listeningSocket = null;

   /** The IP address of the server hosting the protocol
    *  being examined
    */
   protected InetAddress server = null;

   /** The port number on the server which hosts the protocol
    *  being examined
    */
   protected int serverPort;

   /** A stack used to hold references to the TwowaySnooper
    *  instances.
    */
   protected Stack twsStack = new Stack();

   /** The number of client connections the server has received
    */
   protected int connectionCount = 0;

   /** The port number being listened on
    */
   protected int listenPort;

   /** Constructor
       @param listenPort the port on the localhost on which to
              listen for incoming connections
       @param server the IP address of the server hosting the
              protocol being examined
       @param serverPort the port number on the server to which to
              forward requests
       @param decoderClass the Class of the Decoder to use
       @param sinkClass the Class of the Sink to send messages to
       @throws NullPointerException if any of server, decoderClass
               or sinkClass is null
       @throws ClassCastException if decoderClass is not derived from
               com.prinonia.snooper.Decoder or sinkClass is not derived
               from com.prinonia.snooper.DecoderSink.

   */
   public ProxyServer(InetAddress server, int serverPort, int listenPort, Class decoderClass, Class sinkClass)
                                                                                       throws IOException
   {
      // Arguments are checked before the port is bound, so a rejected call leaves no socket open.
      if(server  == null      ||
         decoderClass == null ||
               sinkClass == null)
      {
         throw new NullPointerException();
      }

      // isAssignableFrom accepts the base class itself as well as any subclass.
      if (!Decoder.class.isAssignableFrom(decoderClass))
      {
         throw new ClassCastException();
      }

      if (!DecoderSink.class.isAssignableFrom(sinkClass))
      {
         throw new ClassCastException();
      }

      // Bound last. An IOException here means the port could not be bound, and no fields have been
      // set.
      listeningSocket = new ServerSocket(listenPort);

      this.server        = server;

      this.serverPort    = serverPort;

      this.decoderClass  = decoderClass;

      this.sinkClass     = sinkClass;

      this.listenPort    = listenPort;
   }

   /**
    * Called once at the end of run, after the listening socket is closed.
    */
   protected void cleanup()
   {
      // default noop - callback
   }

   /**
    * Returns null when the connection to the server cannot be made, and reports the failure
    * through the client decoder.
    */
   protected TwowaySnooper createTwowaySnooper(Socket clientSocket, Decoder clientDecoder, Decoder serverDecoder)
   {
      TwowaySnooper tws = null;

      try
      {
         tws  =  new TwowaySnooper(server, serverPort, clientSocket, clientDecoder, serverDecoder);
      }
      catch(Exception e)
      {
         clientDecoder.displayMessage("\n"+ Decoder.getTimeNow()+ " : "+
                                      "Couldn't establish connection : "+ e+ "\n");

         logger.info("Couldn't create TwowaySnooper : "+ e);
      }

      return tws;
   }

   /** The standard listening loop...
   */
   public void run()
   {
      logger.info("ProxyServer for "+ server.getHostName()+ ":"+ serverPort+ " started listening on port "+ listenPort);

      Socket clientSocket = null;

      String clientName;

      String serverName = server.getHostName();

      try
      {
         // The loop ends only when accept throws, for example after shutdown closes the listening
         // socket.
         while(true)
         {
            try
            {
               clientSocket = listeningSocket.accept();

               logger.info("connection received from "+  clientSocket.getInetAddress().getHostName());
            }
            catch(IOException e)
            {
               logger.info("Error on accept() for Connection #"+
                                    (connectionCount+ 1)+ " for server "+ serverName+ " : "+ e);
               break;
            }

            clientName = clientSocket.getInetAddress().getHostName();

            // Counted before setup, so connections that later fail are included.
            connectionCount ++;

            // setupClientDecoder returns null when the decoder class can't be instantiated; that
            // connection is dropped and the server goes on listening.
            Decoder clientDecoder = setupClientDecoder(clientSocket.getInetAddress());

            if(clientDecoder == null)
            {
               try{clientSocket.close();}catch(IOException e){}
               continue;
            }

            clientDecoder.displayMessage("\n"+ Decoder.getTimeNow()+ " : "+
                                         clientName+ " has requested a connection\n");

            Decoder serverDecoder = setupServerDecoder();

            TwowaySnooper tws = createTwowaySnooper(clientSocket, clientDecoder, serverDecoder);

            if(tws != null)
            {
               // Kept so that shutdown can stop it. shutdown pops each entry.
               twsStack.push(tws);

               Thread t = new Thread(tws);

               logger.info("Starting TwowaySnooper thread");

               t.start();
            }
            else
            {
               clientDecoder.displayMessage("\n"+ Decoder.getTimeNow()+ " : "+
                                            "dropping connection to "+ clientName+ "\n");

               try
               {
                  // With no upstream connection, the client socket is closed.
                  clientSocket.close();
               }
               catch(IOException e){}
            }
         }
      }
      finally
      {
         logger.info("ProxyServer for "+ server.getHostName()+ ":"+ serverPort+ " finished");
         try
         {
            listeningSocket.close();
         }
         catch(IOException e){}

         cleanup();
      }
   }

   protected abstract Decoder setupClientDecoder(InetAddress client);

   protected abstract Decoder setupServerDecoder();

   /**
    * Stops every snooper, then closes the listening socket. That makes accept in run throw, which
    * ends the loop and runs cleanup.
    */
   public void shutdown()
   {
      logger.info("shutdown called on : "+ this);

      while(!twsStack.isEmpty())
      {
         TwowaySnooper tws = (TwowaySnooper)twsStack.pop();

         tws.shutdown();
      }

      try{listeningSocket.close();}catch(IOException e){}
   }
}
