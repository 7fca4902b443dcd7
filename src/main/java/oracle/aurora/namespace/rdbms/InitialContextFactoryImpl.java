package oracle.aurora.namespace.rdbms;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

import oracle.sql.NUMBER;

/**
  The initial context factory of the RDBMS namespace: every initial context
  is the root context, the node that the namespace schema seeds.
 */
class InitialContextFactoryImpl implements InitialContextFactory {

  // The node of the root context (the row seeded by the namespace schema)
  static final NUMBER ROOT = NUMBER.zero();

  public Context getInitialContext(Hashtable environment) throws NamingException {
    return new SessionContext(ROOT, environment);
  }
}
