package oracle.jdbc.driver;

import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.sql.BLOB;
import oracle.sql.NUMBER;

/**
 * Stand-in for the database's JDBC driver's result set (see OracleDriver): reads NUMBER and
 * BLOB values; getObject gives a BLOB for a BLOB column.
 */
public interface OracleResultSet extends ResultSet {
    NUMBER getNUMBER(int column) throws SQLException;

    BLOB getBLOB(int column) throws SQLException;
}
