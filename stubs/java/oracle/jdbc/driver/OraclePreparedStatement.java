package oracle.jdbc.driver;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import oracle.sql.BLOB;
import oracle.sql.CHAR;
import oracle.sql.NUMBER;

/**
 * Stand-in for the database's JDBC driver's prepared statement (see OracleDriver): binds by
 * :N markers, and binds NUMBER, CHAR and BLOB values.
 */
public interface OraclePreparedStatement extends PreparedStatement {
    void setNUMBER(int index, NUMBER value) throws SQLException;

    void setCHAR(int index, CHAR value) throws SQLException;

    void setBLOB(int index, BLOB value) throws SQLException;

    /** Switches the driver's checks of bind types; the stand-in makes none. */
    void setCheckBindTypes(boolean check);

    /** The number of rows fetched at a time: the fetch size. */
    void setRowPrefetch(int rows) throws SQLException;
}
