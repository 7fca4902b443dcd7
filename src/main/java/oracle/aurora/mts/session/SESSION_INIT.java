package oracle.aurora.mts.session;

/**
 * The start hook of a session part. A system property (for example
 * oracle.aurora.mts.session.INIT) names a class that implements it; the part
 * instantiates that class with its no-argument constructor and calls
 * initializeSession once, when the part's class is initialized.
 */
public interface SESSION_INIT {
  public void initializeSession();
}
