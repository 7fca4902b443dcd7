package oracle.jdbc.driver;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.SQLException;

/**
 * Part of the stand-in for the database's JDBC driver (see OracleDriver): calls on the stand-in
 * database's JDBC objects, whose errors come back with the database's error numbers.
 */
final class Delegation {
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

    /**
     * The error with the database's number where the code tests it: a duplicate key (MariaDB's
     * 1062) is 1, unique constraint violated. Others, such as those its SQL raises (20000 up), stay.
     */
    static SQLException error(SQLException e) {
        return e.getErrorCode() == 1062 ? new SQLException(e.getMessage(), e.getSQLState(), 1, e) : e;
    }
}
