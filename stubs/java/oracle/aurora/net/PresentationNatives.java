/* Stands in for the kernel behind Presentation's native methods: the dispatcher stand-in, Host. */
package oracle.aurora.net;

public final class PresentationNatives {
  static int presentationIndexOf(String presentation) {
    return Host.current().presentationIndexOf(presentation);
  }

  static int openLinkedCircuits() {
    return Host.current().openCircuits();
  }

  static void setSessionTimeout(int centis) {
    Host.current().setSessionTimeout(centis);
  }
}
