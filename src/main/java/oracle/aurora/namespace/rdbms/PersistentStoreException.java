package oracle.aurora.namespace.rdbms;

import javax.naming.NamingException;

/**
  A failure of the persistent store of the RDBMS namespace: a SQL error, a
  missing row or a value that cannot be written or read back.
 */
public class PersistentStoreException extends NamingException {

  public PersistentStoreException(String explanation) {
    super(explanation);
  }
}
