package com.prinonia.snooper;

import com.prinonia.util.PrinoniaLogHandler;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.logging.Logger;

/**
 * Relays a connection between a client and a server.
 * <P>
 * Each TwoWaySnooper creates two OneWaySnoopers, one for the client -> server
 * traffic and one for server -> client, and starts them when run.
 * <p>
 * Once running, a TwoWaySnooper runs in a loop, passing any collected network
 * traffic to the associated Decoder class, which actually formats it for
 * display.
 * <p>
 * When both OneWaySnooper threads have finished, the TwoWaySnooper reports
 * which side shut the connection down, closes the decoders and goes away.
 */
public class TwowaySnooper implements Runnable
{
  private static String moduleVersion = "1.0" ;
  private static Logger logger = PrinoniaLogHandler.getLogger();

  private Socket serverSocket = null ;
  private OnewaySnooper fromClient = null ;
  private OnewaySnooper fromServer = null ;
  private Decoder serverDecoder = null ;
  private Decoder clientDecoder = null ;
  private Socket clientSocket = null ;
  protected String clientName = null ;
  protected String serverName = null ;

  /**
   * Constructor
   * <P>
   * Connects to a server and sets up data snoopers for both directions of
   * the connection.
   * @param server the InetAddress of the remote server we're connecting to
   * @param serverPort the port on the server
   * @param clientSocket socket to communicate with local client
   * @param clientDecoder decoder to be used for client output
   * @param serverDecoder decoder to be used for server output
   * @exception IOException if an I/O error occurs
   */
  public TwowaySnooper(InetAddress server,
                       int serverPort,
                       Socket clientSocket,
                       Decoder clientDecoder,
                       Decoder serverDecoder) throws IOException
  {
    // The null check below runs before any connection is attempted, so a bad argument never opens
    // a server socket.
    logger.info("Twowaysnooper constructing") ;
    if (server == null || clientSocket == null
                       || serverDecoder == null || clientDecoder == null)
    {
      throw new NullPointerException();
    }
    this.clientDecoder = clientDecoder ;
    this.serverDecoder = serverDecoder ;
    this.clientSocket = clientSocket ;

    // The server connection is opened here. If it fails, the IOException propagates and no
    // snoopers are created.
    serverSocket = new Socket(server,serverPort) ;
    // The two snoopers take the same pair of sockets in opposite order, one for each direction of
    // traffic.
    fromClient = new OnewaySnooper(clientSocket, serverSocket, null) ;
    fromServer = new OnewaySnooper(serverSocket, clientSocket, null) ;
    clientName = clientSocket.getInetAddress().getHostName() ;
    serverName = server.getHostName() ;
    logger.info("Twowaysnooper constructor done") ;
  }

  /**
   * Run call : create read threads then wait for them to have finished.
   */
  public void run()
  {
    logger.info("TwowaySnooper.run called") ;
    // An interrupt to this thread wakes the sleep loop below early, so queued data is decoded
    // without waiting for both directions to end.
    fromClient.setParentThread(Thread.currentThread());
    fromServer.setParentThread(Thread.currentThread());

    Thread serverThread = new Thread(fromServer);
    Thread clientThread = new Thread(fromClient);
    serverThread.start();
    clientThread.start();

    // The relay threads do the socket work, so this polling thread runs at the lowest priority.
    int originalPriority = Thread.currentThread().getPriority() ;
    if (originalPriority > Thread.MIN_PRIORITY)
    {
      Thread.currentThread().setPriority(Thread.MIN_PRIORITY) ;
    }
    logger.info("TwoWaySnooper thread " + Thread.currentThread()
                 + " starting, priority dropped from "
                 + originalPriority
                 + " to "
                 + Thread.currentThread().getPriority()) ;
    // This stays true unless the server side is seen to finish while the client side is still
    // running. If both are already finished at the first check, the client is reported as the
    // closer.
    boolean clientFinished = true ;
    do
    {
      // The loop exits only once both directions have ended. Until then it keeps draining their
      // data.
      if (fromClient.isSnoopFinished() &&
          fromServer.isSnoopFinished())
      {
        if (clientFinished)
        {
          clientDecoder.displayMessage("\nConnection shut down by "
                                        + clientName
                                        + " at "
                                        + Decoder.getTimeNow()
                                        + "\n\n") ;
        }
        else
        {
          serverDecoder.displayMessage("\nConnection shut down by "
                                        + serverName
                                        + " at "
                                        + Decoder.getTimeNow()
                                        + "\n\n") ;
        }

        // Shut down the decoders
        clientDecoder.close();
        serverDecoder.close();

        logger.info("snoops finished, TwowaySnooper thread exiting");
        return;
      }

      try
      {
        // Once one direction ends, both sockets are closed so that a read still blocked in the
        // other direction fails and that snooper ends too. This repeats on every pass until both
        // have finished; closing an already closed socket has no effect.
        if (fromClient.isSnoopFinished() || fromServer.isSnoopFinished())
        {
          if (fromServer.isSnoopFinished() && !fromClient.isSnoopFinished())
          {
            clientFinished = false;
          }

          logger.info("closing both sockets") ;
          serverSocket.close();
          clientSocket.close();
        }
      }
      catch (IOException ioe)
      {
      }

      try
      {
        // Polls every 3 seconds. Only an interrupt or both sides finishing gets past this point to
        // the decode loops below.
        while (!(fromClient.isSnoopFinished() && fromServer.isSnoopFinished()))
        {
          logger.info("snoops not finished, doCommunication still sleeping");
          Thread.sleep(3000);
        }
      }
      catch (InterruptedException ie)
      {
        logger.info("doCommunication got interrupt") ;
      }

      byte[] clientData = null;
      // A null from getPendingData means nothing is queued right now.
      while ((clientData = fromClient.getPendingData()) != null)
      {
        logger.info("" + Thread.currentThread() + " calling clientDecoder") ;
        clientDecoder.decodeData(clientData);
      }

      byte[] serverData = null;
      while ((serverData = fromServer.getPendingData()) != null)
      {
        logger.info("" + Thread.currentThread() + " calling serverDecoder") ;
        serverDecoder.decodeData(serverData);
      }
    }
    while (true);
  }

  /**
   * Each close has its own try, so a failure on the first socket still lets the second be closed.
   */
  public void shutdown()
  {
    try { serverSocket.close(); } catch (IOException e) { }
    try { clientSocket.close(); } catch (IOException e) { }
  }

}
