/* Stands in for the kernel behind VirtualCircuit's native methods: the dispatcher stand-in, Host. */
package oracle.aurora.net;

import java.io.IOException;
import java.net.SocketException;

import oracle.aurora.rdbms.DbmsJava;

public final class VirtualCircuitNatives {
  static String presentationString(VirtualCircuit vc) throws SocketException {
    String p = Host.current().presentationOf(vc);
    if (p == null)
      throw new SocketException("not a circuit of this host: " + vc);
    return p;
  }

  /** The host runs one session: a circuit links only to it, where it already is. */
  static boolean linkTo(VirtualCircuit vc, int session) {
    return session == DbmsJava.sessionID(1) && !vc.isClosed();
  }

  static void register(VirtualCircuit vc) {
    Host.current().serve(vc);
  }

  static boolean pushBack(VirtualCircuit vc, byte[] bytes) throws IOException {
    return Host.current().pushBack(vc, bytes);
  }
}
