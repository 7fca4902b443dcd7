package oracle.jdbc.driver;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import oracle.sql.NUMBER;

/**
 * Stand-in for the database's JDBC driver's prepared statement (see OracleDriver): binds by
 * :N markers, and binds NUMBER values.
 */
public interface OraclePreparedStatement extends PreparedStatement {
    void setNUMBER(int index, NUMBER value) throws SQLException;

    /** Switches the driver's checks of bind types; the stand-in makes none. */
    void setCheckBindTypes(boolean check);

    /** The number of rows fetched at a time: the fetch size. */
    void setRowPrefetch(int rows) throws SQLException;
}
