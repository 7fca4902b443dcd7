package oracle.aurora.namespace.rdbms;

import java.sql.Connection;
import java.sql.DriverManager;

import oracle.aurora.mts.session.SESSION_INIT;
import oracle.aurora.namespace.SessionInitialContext;
import oracle.aurora.util.ClassForName;
import oracle.jdbc.driver.OracleDriver;

/**
  Session initializer for the RDBMS namespace.
  <p>
  Installs the InitialContextFactory and ReferenceFactory used by
  SessionInitialContext.
 */
public class INIT implements SESSION_INIT {

  static Connection connection;

  /**
    This method is invoked to initialize the factories for a new session.

    This method creates the <b>Factories</b> for the Aurora implementation of
    {@link javax.naming.Context} and {@link javax.naming.Reference}:
    <ul>
    <li>InitialContextFactory, as the default implementation</li>
    <li>ReferenceFactory, to allow users to create Reference objects</li>
    </ul>
    Outside the server, a database connection is also opened using the URL in
    the system property <tt>oracle.aurora.namespace.rdbms.DbmsConnectURL</tt>.
    @see javax.naming.Context
   */
  public void initializeSession() {

    SessionInitialContext.setInitialContextFactory( new InitialContextFactoryImpl() );
    SessionInitialContext.setReferenceFactory( new SessionReferenceFactory() );

    // Open a connection to the database, if in client-land
    if (!ClassForName.inServer()) {

      try {
        DriverManager.registerDriver(new OracleDriver());
        connection = DriverManager.getConnection( System.getProperty("oracle.aurora.namespace.rdbms.DbmsConnectURL") );
        // FOR EXPLICIT TXN CONTROL
        connection.setAutoCommit( false );
        // make sure the newly opened connection really gets closed
        Runtime.getRuntime().addShutdownHook( new Thread() {
          public void run() {
            try { connection.close(); } catch (Exception e) { }
          }
        });
      } catch (Exception e ) {
        e.printStackTrace();
      }
    }
  }
}
