/*
 * Stands in for the database's listener and dispatcher: accepts connections on the endpoints
 * registered with it (loopback, plain or TLS), hands each to the session as a VirtualCircuit of
 * the endpoint's presentation (relaying the client's bytes through a loopback socket bound at the
 * endpoint's address), and runs the session's calls one at a time: Presentation.handleRequest when
 * bytes arrive, with none when the timeout pulse falls due or a client ends its input, each call
 * ended with the end-of-call callbacks. Outgoing circuits are served the same way (HostSocketImpl).
 * One session a VM; OracleRuntime.exitSession ends it. Launcher: bin/mts SERVICE PORT.
 */
package oracle.aurora.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.StandardSocketOptions;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import oracle.aurora.memoryManager.EndOfCallRegistry;

public final class Host {

  private static Host current;

  private final List<String> presentations = new ArrayList<>(List.of("DefaultPresentation"));
  private final Map<Integer, ServerSocket> endpoints = new ConcurrentHashMap<>();
  private final Map<ServerSocket, Thread> acceptors = new ConcurrentHashMap<>();
  private final Map<VirtualCircuit, Socket[]> circuits = new ConcurrentHashMap<>();
  private final LinkedBlockingQueue<Runnable> calls = new LinkedBlockingQueue<>();
  private final ThreadLocal<String> accepting = new ThreadLocal<>();
  private final ThreadLocal<Socket[]> outgoing = new ThreadLocal<>();
  private int nextHandle = 1;
  private volatile long pulseAt = -1;
  private volatile boolean ended;
  private int status;

  /** The host of this VM's session, started on first use. */
  public static synchronized Host current() {
    if (current == null) {
      current = new Host();
      try {
        Socket.setSocketImplFactory(HostSocketImpl::new);
      } catch (IOException e) {
        throw new IllegalStateException(e);
      }
      Thread dispatcher = new Thread(current::dispatch, "dispatcher");
      dispatcher.setDaemon(true);
      dispatcher.start();
    }
    return current;
  }

  /** Ends the session this host runs, if there is one: false when no host runs here. */
  public static boolean endHostedSession(int status) {
    Host h;
    synchronized (Host.class) { h = current; }
    if (h == null)
      return false;
    h.end(status);
    return true;
  }

  private synchronized void end(int exitStatus) {
    if (ended)
      return;
    ended = true;
    status = exitStatus;
    for (ServerSocket s : endpoints.values())
      closeQuietly(s);
    for (Socket[] ends : circuits.values())
      closeQuietly(ends[0]);
    notifyAll();
  }

  /** Waits until the session ends; returns its exit status. */
  public synchronized int awaitEnd() throws InterruptedException {
    while (!ended)
      wait();
    return status;
  }

  public boolean hasEnded() {
    return ended;
  }

  // ---- the calls

  private void dispatch() {
    while (!ended) {
      Runnable call;
      try {
        long pulse = pulseAt;
        long wait = pulse < 0 ? 1000 : Math.max(0, pulse - System.currentTimeMillis());
        call = calls.poll(wait, TimeUnit.MILLISECONDS);
        if (call == null && pulseAt >= 0 && System.currentTimeMillis() >= pulseAt) {
          pulseAt = -1;
          call = () -> handle(null);
        }
      } catch (InterruptedException e) {
        return;
      }
      if (call == null || ended)
        continue;
      try {
        call.run();
      } catch (Throwable t) {
        t.printStackTrace();
      } finally {
        EndOfCallRegistry.endOfCall();
      }
    }
  }

  private static void handle(VirtualCircuit vc) {
    try {
      Presentation.handleRequest(vc);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /** Presentation.setSessionTimeout: a call without a circuit after that many centiseconds. */
  void setSessionTimeout(int centis) {
    pulseAt = System.currentTimeMillis() + centis * 10L;
  }

  int openCircuits() {
    int n = 0;
    for (VirtualCircuit vc : circuits.keySet())
      if (!vc.isClosed())
        n++;
    return n;
  }

  synchronized int presentationIndexOf(String presentation) {
    int i = presentations.indexOf(presentation);
    if (i < 0) {
      presentations.add(presentation);
      i = presentations.size() - 1;
    }
    return i;
  }

  /** The presentation of the circuit being made on this thread, or of its near end's index. */
  synchronized String presentationOf(VirtualCircuit vc) {
    String p = accepting.get();
    if (p == null && HostSocketImpl.PRESENTATION_ADDRESS.equals(vc.getLocalAddress()))
      p = presentations.get(vc.getLocalPort());
    return p;
  }

  // ---- endpoints

  /**
   * Accepts connections on address:port for the presentation of that index, over TLS when
   * useSsl (the key store is the one the JSSE settings javax.net.ssl.keyStore and
   * javax.net.ssl.keyStorePassword name). Returns the endpoint's handle, or -1 if the port
   * cannot be had.
   */
  public int register(InetAddress address, int port, int presentation, boolean useSsl) {
    String name;
    synchronized (this) { name = presentations.get(presentation); }
    for (ServerSocket s : endpoints.values())
      if (s.getLocalPort() == port)
        return -1;
    ServerSocket server;
    try {
      server = new ServerSocket();
      server.bind(new InetSocketAddress(address, port), 50);
      // only after bind: the endpoint's circuits bind at its address too, no other listener can
      server.setOption(StandardSocketOptions.SO_REUSEPORT, true);
    } catch (IOException e) {
      return -1;
    }
    int handle;
    synchronized (this) { handle = nextHandle++; }
    Thread acceptor = new Thread(() -> accept(server, name, useSsl), "listener " + port);
    acceptor.setDaemon(true);
    acceptors.put(server, acceptor);
    endpoints.put(handle, server);
    acceptor.start();
    return handle;
  }

  public boolean unregister(int handle) {
    ServerSocket s = endpoints.remove(handle);
    if (s == null)
      return false;
    closeQuietly(s);
    // the port stays open until the thread blocked in accept has left it
    try {
      acceptors.remove(s).join();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    return true;
  }

  /** The number of open circuits that came through endpoint handle, or -1 if there is none. */
  int status(int handle) {
    ServerSocket s = endpoints.get(handle);
    if (s == null)
      return -1;
    int n = 0;
    for (VirtualCircuit vc : circuits.keySet())
      if (!vc.isClosed() && vc.getLocalPort() == s.getLocalPort())
        n++;
    return n;
  }

  private void accept(ServerSocket server, String presentation, boolean useSsl) {
    while (!server.isClosed()) {
      try {
        Socket client = server.accept();
        if (useSsl) {
          client = ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(client, null, true);
          ((SSLSocket) client).setUseClientMode(false);
        }
        Socket accepted = client;
        calls.add(() -> connect(accepted, server, presentation));
      } catch (IOException e) {
        if (!server.isClosed())
          e.printStackTrace();
      }
    }
  }

  /** Makes the host's connection for an outgoing circuit and joins the circuit's channel to it. */
  void relay(SocketChannel ch, SocketAddress to, int timeout) throws IOException {
    Socket remote = new Socket();
    try (ServerSocket inner = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      remote.connect(to, timeout);
      ch.connect(inner.getLocalSocketAddress());
      outgoing.set(new Socket[] { remote, inner.accept() });
    } catch (IOException e) {
      closeQuietly(remote);
      throw e;
    }
  }

  /** VirtualCircuit.register: serves the outgoing circuit made on this thread as an accepted one. */
  void serve(VirtualCircuit vc) {
    Socket[] ends = outgoing.get();
    outgoing.remove();
    circuits.put(vc, ends);
    pump(ends[0], ends[1], vc, true);
    pump(ends[1], ends[0], vc, false);
  }

  /** A call: makes the circuit for a new client, then serves what it sent. */
  private void connect(Socket client, ServerSocket server, String presentation) {
    VirtualCircuit vc = null;
    Socket peer;
    try (ServerSocket inner = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      accepting.set(presentation);
      try {
        vc = new VirtualCircuit();
      } finally {
        accepting.remove();
      }
      vc.setOption(StandardSocketOptions.SO_REUSEPORT, true);
      vc.setOption(StandardSocketOptions.SO_REUSEADDR, true); // its TIME_WAIT keeps no next listener out
      vc.bind(server.getLocalSocketAddress());
      vc.connect(inner.getLocalSocketAddress());
      peer = inner.accept();
    } catch (RuntimeException | IOException e) {
      // NoPresentationException among them: no handler for this presentation.
      e.printStackTrace();
      closeQuietly(client);
      if (vc != null)
        closeQuietly(vc);
      return;
    }
    circuits.put(vc, new Socket[] { client, peer });
    VirtualCircuit circuit = vc;
    pump(client, peer, circuit, true);
    pump(peer, client, circuit, false);
  }

  /** Copies from one socket to the other; client bytes make calls, the client's end closes. */
  private void pump(Socket from, Socket to, VirtualCircuit vc, boolean fromClient) {
    Thread t = new Thread(() -> {
      byte[] b = new byte[8192];
      try (InputStream in = from.getInputStream()) {
        OutputStream out = to.getOutputStream();
        int n;
        while ((n = in.read(b)) > 0) {
          synchronized (vc) {
            out.write(b, 0, n);
            out.flush();
          }
          if (fromClient)
            calls.add(() -> readable(vc));
        }
      } catch (IOException e) {
        // the connection is gone: treated as the end of its input
      }
      if (fromClient)
        calls.add(() -> closed(vc));
      else
        closeQuietly(to);
    }, "circuit");
    t.setDaemon(true);
    t.start();
  }

  private void readable(VirtualCircuit vc) {
    try {
      InputStream in = vc.getInputStream();
      for (int i = 0; i < 100 && in.available() == 0 && !vc.isClosed(); i++)
        Thread.sleep(2);
      if (!vc.isClosed() && in.available() > 0)
        handle(vc);
    } catch (IOException | InterruptedException e) {
      // the circuit closed meanwhile
    } catch (Error e) {
      closeQuietly(circuits.get(vc)[0]); // the client's end: closed() then closes the circuit
      throw e;
    }
  }

  /** A call for a client's end of input: begins the call, then closes the circuit. */
  private void closed(VirtualCircuit vc) {
    handle(null);
    try {
      if (!vc.wasClosed())
        vc.close();
    } catch (IOException e) {
      // closed already
    }
    Socket[] ends = circuits.remove(vc);
    if (ends != null)
      closeQuietly(ends[0]);
  }

  /** VirtualCircuit.pushBack: the bytes come to the circuit again, before what follows. */
  boolean pushBack(VirtualCircuit vc, byte[] bytes) throws IOException {
    Socket[] ends = circuits.get(vc);
    if (ends == null)
      return false;
    synchronized (vc) {
      ends[1].getOutputStream().write(bytes);
      ends[1].getOutputStream().flush();
    }
    return true;
  }

  private static void closeQuietly(java.io.Closeable c) {
    try {
      c.close();
    } catch (IOException e) {
      // already closed
    }
  }

  /** bin/mts SERVICE PORT: hosts one session serving service://SERVICE at 127.0.0.1:PORT. */
  public static void main(String[] args) throws Exception {
    if (args.length != 2) {
      System.err.println("usage: bin/mts SERVICE PORT");
      System.exit(2);
    }
    Host h = current();
    int p = h.presentationIndexOf(Presentation.SERVICE_URL_PREFIX + args[0]);
    if (h.register(InetAddress.getByName("127.0.0.1"), Integer.parseInt(args[1]), p, false) < 0) {
      System.err.println("port " + args[1] + " is taken");
      System.exit(1);
    }
    System.exit(h.awaitEnd());
  }
}
