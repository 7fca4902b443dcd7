package oracle.aurora.vm;

/**
 * An error reported by the environment the VM runs in. Native methods throw it
 * (as subclasses) without declaring it, so it is unchecked.
 */
public class EnvironmentException extends RuntimeException
{
  public EnvironmentException() {
  }

  public EnvironmentException(String message) {
    super(message);
  }
}
