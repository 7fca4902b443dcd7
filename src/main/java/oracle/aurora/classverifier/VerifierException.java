package oracle.aurora.classverifier;

/**
 * A class the verifier cannot read or build on.
 */
public class VerifierException extends Exception {
  public VerifierException(String message) {
    super(message);
  }
}
