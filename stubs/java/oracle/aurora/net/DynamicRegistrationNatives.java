/* Stands in for the kernel behind DynamicRegistration's native methods: the listener stand-in, Host. */
package oracle.aurora.net;

import java.net.InetAddress;

public final class DynamicRegistrationNatives {
  static int registerEp_(DynamicRegistration self, InetAddress address, short port, int presentation,
                         String listener, int options) {
    return Host.current().register(address, port & 0xFFFF, presentation,
                                   (options & DynamicRegistration.DR_USE_SSL) != 0);
  }

  static boolean unregisterEp_(DynamicRegistration self, int handle, int options) {
    return Host.current().unregister(handle);
  }

  static int getEpStatus_(DynamicRegistration self, int handle) {
    return Host.current().status(handle);
  }
}
