package oracle.jdbc.driver;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.sql.SQLException;

/**
 * Part of the stand-in for the database's JDBC driver (see OracleDriver): calls on the stand-in
 * database's JDBC objects, whose errors come back with the database's error numbers.
 */
final class Delegation {
    private Delegation() {
    }

    /**
     * Runs a call of the driver as the database's own code, which Java's permission checks do not
     * see: the database's driver is the kernel's, whatever Java code calls it.
     */
    static Object privileged(Call call) throws Throwable {
        Object[] result = new Object[1];
        Throwable[] thrown = new Throwable[1];
        AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
            try {
                result[0] = call.run();
            } catch (Throwable t) {
                thrown[0] = t;
            }
            return null;
        });
        if (thrown[0] != null) {
            throw thrown[0];
        }
        return result[0];
    }

    interface Call {
        Object run() throws Throwable;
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
