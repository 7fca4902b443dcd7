package oracle.jdbc.driver;

import java.sql.CallableStatement;
import java.sql.SQLException;

import oracle.sql.NUMBER;

/**
 * Stand-in for the database's JDBC driver's callable statement (see OracleDriver): runs an
 * anonymous block, whose OUT parameters come back as NUMBER or any JDBC type.
 */
public interface OracleCallableStatement extends OraclePreparedStatement, CallableStatement {
    NUMBER getNUMBER(int index) throws SQLException;
}
