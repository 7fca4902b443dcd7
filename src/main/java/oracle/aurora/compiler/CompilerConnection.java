package oracle.aurora.compiler;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import oracle.jdbc.driver.OracleDriver;

/**
 * The compiler's database connection: the session's own, or one to the given URL. It is opened
 * on first use.
 */
public class CompilerConnection {
    private final String url;
    private Connection connection;

    public CompilerConnection()
    {
        this(null);
    }

    public CompilerConnection(String url)
    {
        this.url = url;
    }

    public Connection getConnection() throws SQLException
    {
        if (connection == null) {
            connection = url == null ? new OracleDriver().defaultConnection()
                                     : DriverManager.getConnection(url);
        }
        return connection;
    }

    public void commit() throws SQLException
    {
        getConnection().commit();
    }
}
