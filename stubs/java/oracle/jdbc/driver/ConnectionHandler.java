package oracle.jdbc.driver;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Statement;

/**
 * Part of the stand-in for the database's JDBC driver (see OracleDriver): a connection over one
 * of the stand-in database's. Its statements take the database's SQL; the session's own
 * connection (shared) stays open when closed.
 */
final class ConnectionHandler implements InvocationHandler {
    final Connection real;
    private final boolean shared;
    Connection proxy;

    private ConnectionHandler(Connection real, boolean shared) {
        this.real = real;
        this.shared = shared;
    }

    static Connection wrap(Connection real, boolean shared) {
        ConnectionHandler h = new ConnectionHandler(real, shared);
        h.proxy = (Connection) Proxy.newProxyInstance(ConnectionHandler.class.getClassLoader(),
                                                      new Class<?>[] {Connection.class}, h);
        return h.proxy;
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        return Delegation.privileged(() -> dispatch(proxy, method, args));
    }

    private Object dispatch(Object proxy, Method method, Object[] args) throws Throwable {
        switch (method.getName()) {
        case "equals":
            return proxy == args[0];
        case "hashCode":
            return System.identityHashCode(proxy);
        case "toString":
            return "connection to " + real;
        case "prepareStatement":
            return StatementHandler.prepared(this, method, args, OraclePreparedStatement.class);
        case "prepareCall":
            // A block runs as a prepared statement of the stand-in database.
            Method prepare = Connection.class.getMethod("prepareStatement", method.getParameterTypes());
            return StatementHandler.prepared(this, prepare, args, OracleCallableStatement.class);
        case "createStatement":
            return StatementHandler.plain(this, (Statement) Delegation.call(real, method, args));
        case "close":
            if (shared) {
                return null;
            }
            break;
        default:
            break;
        }
        return Delegation.call(real, method, args);
    }
}
