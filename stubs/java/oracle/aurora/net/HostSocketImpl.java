/*
 * Stands in for the VM's socket layer over the database's network side: once the host starts, the
 * session's client sockets run over SocketChannels (Socket.setSocketImplFactory). A socket bound at
 * the presentation address 255.255.255.255 is a circuit of the presentation whose index is the
 * port (Presentation.createVirtualCircuit): it keeps that address and port as its near end, and the
 * host makes the connection to the listener and relays it to the circuit, as for accepted ones.
 */
package oracle.aurora.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketImpl;
import java.net.SocketOption;
import java.net.StandardSocketOptions;
import java.nio.channels.SocketChannel;
import java.util.Map;
import java.util.Set;

/**
 * Serves client sockets only: every operation is passed to a SocketChannel opened in create, and a
 * socket bound at the presentation address is connected through Host.relay instead of directly.
 */
final class HostSocketImpl extends SocketImpl {
  static final InetAddress PRESENTATION_ADDRESS = address();
  private static final Map<Integer, SocketOption<?>> OPTIONS = Map.of(TCP_NODELAY, StandardSocketOptions.TCP_NODELAY,
      SO_KEEPALIVE, StandardSocketOptions.SO_KEEPALIVE, SO_RCVBUF, StandardSocketOptions.SO_RCVBUF,
      SO_SNDBUF, StandardSocketOptions.SO_SNDBUF, SO_REUSEADDR, StandardSocketOptions.SO_REUSEADDR,
      IP_TOS, StandardSocketOptions.IP_TOS, SO_LINGER, StandardSocketOptions.SO_LINGER);

  private SocketChannel ch;
  private int presentation = -1;

  private static InetAddress address() {
    try {
      return InetAddress.getByAddress(new byte[] { -1, -1, -1, -1 });
    } catch (IOException e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  protected void create(boolean stream) throws IOException {
    if (!stream)
      throw new SocketException("not a stream socket");
    ch = SocketChannel.open();
  }

  protected void bind(InetAddress host, int port) throws IOException {
    if (PRESENTATION_ADDRESS.equals(host))
      presentation = port;
    else
      ch.bind(new InetSocketAddress(host, port));
    localport = presentation >= 0 ? presentation : ch.socket().getLocalPort();
  }

  protected void connect(String host, int port) throws IOException {
    connect(new InetSocketAddress(host, port), 0);
  }

  protected void connect(InetAddress host, int port) throws IOException {
    connect(new InetSocketAddress(host, port), 0);
  }

  protected void connect(SocketAddress to, int timeout) throws IOException {
    if (presentation >= 0)
      Host.current().relay(ch, to, timeout);
    else
      ch.socket().connect(to, timeout);
    address = ((InetSocketAddress) to).getAddress();
    port = ((InetSocketAddress) to).getPort();
    if (presentation < 0)
      localport = ch.socket().getLocalPort();
  }

  protected void listen(int backlog) throws IOException {
    // Unlike the JDK's default socket implementation, this one refuses to listen or accept.
    throw new SocketException("not a server socket");
  }

  protected void accept(SocketImpl s) throws IOException {
    throw new SocketException("not a server socket");
  }

  protected InputStream getInputStream() throws IOException {
    return ch.socket().getInputStream();
  }

  protected OutputStream getOutputStream() throws IOException {
    return ch.socket().getOutputStream();
  }

  protected int available() throws IOException {
    return ch.socket().getInputStream().available();
  }

  protected void close() throws IOException {
    if (ch != null)
      ch.close();
  }

  protected void shutdownInput() throws IOException {
    ch.shutdownInput();
  }

  protected void shutdownOutput() throws IOException {
    ch.shutdownOutput();
  }

  protected void sendUrgentData(int data) throws IOException {
    ch.socket().sendUrgentData(data);
  }

  public void setOption(int id, Object value) throws SocketException {
    try {
      if (id == SO_TIMEOUT)
        ch.socket().setSoTimeout((Integer) value);
      else if (id == SO_OOBINLINE)
        ch.socket().setOOBInline((Boolean) value);
      else if (id == SO_LINGER)
        ch.setOption(StandardSocketOptions.SO_LINGER, value instanceof Integer ? (Integer) value : -1);
      else
        setOption((SocketOption<Object>) OPTIONS.get(id), value);
    } catch (IOException | RuntimeException e) {
      throw new SocketException(e.toString());
    }
  }

  public Object getOption(int id) throws SocketException {
    try {
      if (id == SO_BINDADDR)
        return presentation >= 0 ? PRESENTATION_ADDRESS : ch.socket().getLocalAddress();
      if (id == SO_TIMEOUT)
        return ch.socket().getSoTimeout();
      if (id == SO_OOBINLINE)
        return ch.socket().getOOBInline();
      Object v = getOption(OPTIONS.get(id));
      return id == SO_LINGER && (Integer) v < 0 ? Boolean.FALSE : v;
    } catch (IOException | RuntimeException e) {
      throw new SocketException(e.toString());
    }
  }

  protected <T> void setOption(SocketOption<T> name, T value) throws IOException {
    ch.setOption(name, value);
  }

  protected <T> T getOption(SocketOption<T> name) throws IOException {
    return ch.getOption(name);
  }

  protected Set<SocketOption<?>> supportedOptions() {
    return ch.supportedOptions();
  }
}
