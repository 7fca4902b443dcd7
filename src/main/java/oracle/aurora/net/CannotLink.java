package oracle.aurora.net;

import java.io.IOException;

/**
 * Thrown when a virtual circuit cannot be handed to another session. It is an
 * IOException, so it passes through the circuit's routing, which declares
 * only that.
 */
public class CannotLink extends IOException
{
  public CannotLink(VirtualCircuit circuit)
  {
    super("cannot link circuit " + circuit);
  }
}
