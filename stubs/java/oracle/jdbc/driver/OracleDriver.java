package oracle.jdbc.driver;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

import standin.kernel.Session;

/**
 * Stand-in for the database's JDBC driver, client-side (thin) and server-side (kprb) in one. It
 * hands on to mariadb-java-client and the stand-in database (stubs/db/start): MariaDB in Oracle
 * mode on 127.0.0.1, port db.port (environment DB_PORT, default 13306), schema and account
 * db.user (DB_USER, default APPUSER), password db.password (DB_PASSWORD, default appuser).
 * Every URL jdbc:oracle:thin:... or jdbc:oracle:kprb:... leads there: the user, password, host
 * and port a URL names are not used. A kprb URL, like defaultConnection(), gives the session's
 * own connection: one per JVM, autocommit off, which close() leaves open. The statements take the
 * database's SQL: see SqlText and StatementHandler; errors carry the database's error numbers
 * (Delegation).
 */
public class OracleDriver implements Driver {
    private static Connection session;

    static {
        // The stand-in reports errors by SQLException only, as the database's driver does.
        if (System.getProperty("mariadb.logging.disable") == null) {
            System.setProperty("mariadb.logging.disable", "true");
        }
        try {
            DriverManager.registerDriver(new OracleDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** The session's own connection. */
    public Connection defaultConnection() throws SQLException {
        synchronized (OracleDriver.class) {
            if (session == null || session.isClosed()) {
                session = open(true);
                session.setAutoCommit(false);
            }
            return session;
        }
    }

    /**
     * Commits the session's own connection, if it was opened: the call runner ends its session
     * so, as a client that ends its session normally does.
     */
    public static void commitSession() throws SQLException {
        synchronized (OracleDriver.class) {
            if (session != null && !session.isClosed()) {
                session.commit();
            }
        }
    }

    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        return url.startsWith("jdbc:oracle:kprb:") ? defaultConnection() : open(false);
    }

    public boolean acceptsURL(String url) {
        return url != null && (url.startsWith("jdbc:oracle:thin:") || url.startsWith("jdbc:oracle:kprb:"));
    }

    private static Connection open(boolean shared) throws SQLException {
        String user = Session.setting("db.user", "DB_USER", "APPUSER");
        Properties login = new Properties();
        login.setProperty("user", user);
        login.setProperty("password", Session.setting("db.password", "DB_PASSWORD", "appuser"));
        String url = "jdbc:mariadb://127.0.0.1:" + Session.setting("db.port", "DB_PORT", "13306") + "/" + user;
        try {
            return ConnectionHandler.wrap(AccessController.doPrivileged(
                (PrivilegedExceptionAction<Connection>) () -> new org.mariadb.jdbc.Driver().connect(url, login)), shared);
        } catch (PrivilegedActionException e) {
            throw (SQLException) e.getCause();
        }
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion() {
        return 1;
    }

    public int getMinorVersion() {
        return 0;
    }

    public boolean jdbcCompliant() {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException("no logger");
    }
}
