/*
 * A socket whose requests go to the Presentation handler found for this circuit: the first
 * processed request goes to newConnection and later ones to service. route first lets the handler
 * reroute the session and then processes the request. A closed flag, set at the start of close,
 * makes later processRequest calls return at once.
 */
package oracle.aurora.net;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

import oracle.aurora.vm.OracleRuntime;

public class VirtualCircuit extends Socket
{
  private int requestCount;
  private String presentation;
  /**
   * Set during construction, before any constructor body runs; route zeroes and restores it, and
   * processRequest adds one after each dispatch.
   */
  private int numHandlerThreads =
    Presentation.getHandler(this).maxHandlerThreads();
  private boolean closed;

  VirtualCircuit()
  {}

  VirtualCircuit(String host, int port, InetAddress localAddr, int localPort)
    throws IOException
  {
    super (host, port, localAddr, localPort);
  }

  VirtualCircuit(InetAddress address, int port, InetAddress localAddr, int localPort)
    throws IOException
  {
    super (address, port, localAddr, localPort);
  }

  public synchronized void close() throws IOException
  {
    Presentation p = null;
    closed = true;
    try {
      p = Presentation.getHandler(this);
    } catch (oracle.aurora.net.NoPresentationException e) {
      System.out.println("Socket already closed, cannot determine presentation: "+this);
      return;
    }
    try {
      super.close();
    } finally {
      p.socketClosed(this);
    }
  }

  int getRequestCount()
  {
    return requestCount;
  }

  native boolean linkTo(int intSession);

  public void linkTo(SessionID session)
    throws InvalidSessionID, CannotLink
  {
    if (session.isValidOnThisInstance())
      session.link(this);
    else
      throw new InvalidSessionID();
    // Reached only after a successful link; an invalid ID throws before the session is left.
    OracleRuntime.exitSession(0);
  }

  public void linkToThisSession() throws CannotLink
  {
    oracle.aurora.net.SessionID.THIS_SESSION.link(this);
  }

  public String presentation() throws SocketException
  {
    if (presentation == null)
    {
      presentation = presentationString();
    }
    return presentation;
  }

  private native String presentationString() throws SocketException;

  void processRequest() throws IOException 
  {
    if (wasClosed()) // This is after a socket.close() => just return
      return;

    // The count is tested before the increment: the first call sees 0 and goes to newConnection,
    // and the second sees 1 and goes to service.
    boolean firstTime = (requestCount == 0);
    requestCount++;

    Presentation p = Presentation.getHandler(this);

    try {
      if (firstTime) {
        p.newConnection(this);
      } else {
	p.service(this);
      }
    } finally {
      numHandlerThreads++;
    }
  }

  public void pushBack(InputStream in) throws IOException
  {
    byte b[];
    b = new byte[in.available()];
    in.read(b);
    pushBack(b);
  }
  
  public native boolean pushBack(byte b[]) throws IOException;
  native void register();

  void route() throws IOException
  {
    int savedNumHandlerThreads = numHandlerThreads;

    numHandlerThreads = 0;
    try {
      Presentation.getHandler(this).sessionRoute(this);
    } finally {
      numHandlerThreads = savedNumHandlerThreads;
    }

    processRequest();
  }

  public boolean wasClosed() {
    return closed;
  }
}
