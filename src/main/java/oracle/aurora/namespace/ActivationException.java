package oracle.aurora.namespace;

import javax.naming.NamingException;

/**
 * Thrown when an object found in the namespace cannot be activated from its
 * reference.
 */
public class ActivationException extends NamingException
{
  public ActivationException()
      { super(); }

  public ActivationException(String explanation)
      { super(explanation); }
}
