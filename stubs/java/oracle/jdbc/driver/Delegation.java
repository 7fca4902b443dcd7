package oracle.jdbc.driver;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.SQLException;

/**
 * Part of the stand-in for the database's JDBC driver (see OracleDriver): calls on the stand-in
 * database's JDBC objects, whose errors come back with the database's error numbers.
 */
final class Delegation {
    /** MariaDB error code, and the database's error number for the same fault. */
    private static final int[][] ERRORS = {
        {1062, 1},      // duplicate key: unique constraint violated
        {1048, 1400},   // cannot insert NULL
        {1406, 12899},  // value too large for column
        {1452, 2291},   // parent key not found
        {1451, 2292},   // child record found
        {1146, 942},    // table or view does not exist
        {1050, 955},    // name is already used by an existing object
        {1054, 904},    // invalid identifier
        {1064, 900},    // invalid SQL statement
        {4091, 2289},   // sequence does not exist
        {1329, 1403},   // no data found
        {1305, 6550},   // PL/SQL: identifier must be declared
        {1213, 60},     // deadlock detected
        {1205, 30006},  // resource busy, wait timed out
    };

    private Delegation() {
    }

    static Object call(Object target, Method method, Object[] args) throws SQLException {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof SQLException) {
                throw error((SQLException) cause);
            }
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new SQLException(cause);
        } catch (IllegalAccessException e) {
            throw new SQLException(e);
        }
    }

    /** The error with the database's number; others, such as those its SQL raises (20000 up), stay. */
    static SQLException error(SQLException e) {
        for (int[] pair : ERRORS) {
            if (pair[0] == e.getErrorCode()) {
                return new SQLException(e.getMessage(), e.getSQLState(), pair[1], e);
            }
        }
        return e;
    }
}
