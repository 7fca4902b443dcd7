package oracle.jdbc.driver;

import java.sql.CallableStatement;
import java.sql.SQLException;

import oracle.sql.BLOB;
import oracle.sql.CHAR;
import oracle.sql.NUMBER;

/**
 * Stand-in for the database's JDBC driver's callable statement (see OracleDriver): runs an
 * anonymous block, whose OUT parameters come back as NUMBER, CHAR, BLOB or any JDBC type.
 */
public interface OracleCallableStatement extends OraclePreparedStatement, CallableStatement {
    NUMBER getNUMBER(int index) throws SQLException;

    CHAR getCHAR(int index) throws SQLException;

    BLOB getBLOB(int index) throws SQLException;
}
