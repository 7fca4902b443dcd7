package oracle.jdbc.driver;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import oracle.sql.NUMBER;
import standin.kernel.Session;

/**
 * Part of the stand-in for the database's JDBC driver (see OracleDriver): a statement, prepared
 * or callable statement over the stand-in database's. SQL goes through SqlText. Binds are kept
 * by the caller's parameter index and set on the stand-in database's statement when it runs, on
 * every ? marker with that index. A block with registered OUT parameters runs as the statement
 * SqlText.outCall makes, whose one row then answers the getters of the OUT parameters. The
 * object of a create, alter or drop statement that ran is noted for the kernel stand-in.
 */
final class StatementHandler implements InvocationHandler {
    private static final Method SET_OBJECT;
    private static final Method SET_NULL;
    private static final Method EXECUTE_QUERY;

    static {
        try {
            SET_OBJECT = PreparedStatement.class.getMethod("setObject", int.class, Object.class);
            SET_NULL = PreparedStatement.class.getMethod("setNull", int.class, int.class);
            EXECUTE_QUERY = PreparedStatement.class.getMethod("executeQuery");
        } catch (NoSuchMethodException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private final ConnectionHandler connection;
    /** The statement's SQL; null for a plain Statement. */
    private final SqlText sql;
    /** How the stand-in database's prepared statements are made: the method and its arguments. */
    private final Method prepare;
    private final Object[] prepareArgs;
    private final Map<String, PreparedStatement> prepared = new HashMap<>();
    /** The stand-in database's Statement for a plain Statement. */
    private final Statement plain;
    /** The prepared statement that ran last. */
    private PreparedStatement current;
    /** The SQL and binds of the last run, for BLOBs read from its result set. */
    private SqlText lastSql;
    private Map<Integer, Object[]> lastBinds = new HashMap<>();
    /** Bound values by parameter index: the setter and its arguments. */
    private final Map<Integer, Object[]> binds = new HashMap<>();
    /** Registered OUT parameters by parameter index: their SQL type. */
    private final Map<Integer, Integer> outs = new TreeMap<>();
    private final List<Integer> outColumns = new ArrayList<>();
    private ResultSet outRow;
    private Object proxy;
    private boolean closed;

    private StatementHandler(ConnectionHandler connection, Statement plain, SqlText sql, Method prepare,
                             Object[] prepareArgs) {
        this.connection = connection;
        this.plain = plain;
        this.sql = sql;
        this.prepare = prepare;
        this.prepareArgs = prepareArgs;
    }

    static Statement plain(ConnectionHandler connection, Statement real) {
        return (Statement) new StatementHandler(connection, real, null, null, null).proxy(Statement.class);
    }

    static Object prepared(ConnectionHandler connection, Method prepare, Object[] args, Class<?> type) {
        return new StatementHandler(connection, null, SqlText.parse((String) args[0]), prepare, args).proxy(type);
    }

    private Object proxy(Class<?> type) {
        proxy = Proxy.newProxyInstance(StatementHandler.class.getClassLoader(), new Class<?>[] {type}, this);
        return proxy;
    }

    public Object invoke(Object self, Method method, Object[] args) throws Throwable {
        return Delegation.privileged(() -> dispatch(self, method, args));
    }

    private Object dispatch(Object self, Method method, Object[] args) throws Throwable {
        String name = method.getName();
        Class<?>[] types = method.getParameterTypes();
        switch (name) {
        case "equals":
            return self == args[0];
        case "hashCode":
            return System.identityHashCode(self);
        case "toString":
            return "statement " + (sql == null ? plain : sql.text());
        case "isClosed":
            return closed;
        case "close":
            closed = true;
            for (PreparedStatement p : prepared.values()) {
                p.close();
            }
            prepared.clear();
            current = null;
            if (plain != null) {
                plain.close();
            }
            return null;
        default:
            break;
        }
        if (closed) {
            throw new SQLException("statement closed");
        }
        switch (name) {
        case "getConnection":
            return connection.proxy;
        case "setCheckBindTypes":
            return null;
        case "setRowPrefetch":
            current().setFetchSize((Integer) args[0]);
            return null;
        case "setNUMBER":
            NUMBER number = (NUMBER) args[1];
            binds.put((Integer) args[0], number == null
                      ? new Object[] {SET_NULL, new Object[] {args[0], Types.NUMERIC}}
                      : new Object[] {SET_OBJECT, new Object[] {args[0], number.toJdbc()}});
            return null;
        case "setObject":
            // A NUMBER given as an object binds as setNUMBER binds it.
            if (args[1] instanceof NUMBER) {
                binds.put((Integer) args[0], new Object[] {SET_OBJECT, new Object[] {args[0], ((NUMBER) args[1]).toJdbc()}});
                return null;
            }
            break;
        case "registerOutParameter":
            if (types[0] == int.class) {
                outs.put((Integer) args[0], args[1] instanceof Integer ? (Integer) args[1] : Types.VARCHAR);
                return null;
            }
            break;
        case "getResultSet":
            return result(current().getResultSet());
        default:
            break;
        }
        if (sql != null && types.length > 0 && types[0] == int.class && parameterMethod(method)) {
            if (name.startsWith("set")) {
                binds.put((Integer) args[0], new Object[] {method, args.clone()});
                return null;
            }
            if (name.startsWith("get")) {
                return out(method, args);
            }
        }
        if (types.length > 0 && types[0] == String.class && name.startsWith("execute")) {
            Object[] translated = args.clone();
            lastSql = SqlText.parse((String) args[0]);
            lastBinds = new HashMap<>();
            translated[0] = lastSql.text();
            Object value = Delegation.call(current(), method, translated);
            noteDdl(lastSql);
            return result(value);
        }
        if (sql != null && types.length == 0 && name.startsWith("execute")) {
            return run(method);
        }
        return Delegation.call(current(), method, args);
    }

    private static boolean parameterMethod(Method method) {
        Class<?> c = method.getDeclaringClass();
        return c == PreparedStatement.class || c == CallableStatement.class
            || c == OraclePreparedStatement.class || c == OracleCallableStatement.class;
    }

    /** The stand-in database's statement: the plain one, the one that ran last, or the one for the SQL. */
    private Statement current() throws SQLException {
        if (plain != null) {
            return plain;
        }
        if (current == null) {
            current = statement(sql.text());
        }
        return current;
    }

    private PreparedStatement statement(String text) throws SQLException {
        PreparedStatement p = prepared.get(text);
        if (p == null) {
            Object[] args = prepareArgs.clone();
            args[0] = text;
            p = (PreparedStatement) Delegation.call(connection.real, prepare, args);
            prepared.put(text, p);
        }
        return p;
    }

    /** Sets the k-th ? of p from the binds of order's k-th parameter index; an unbound one stays unset. */
    static void replay(PreparedStatement p, List<Integer> order, Map<Integer, Object[]> binds) throws SQLException {
        p.clearParameters();
        for (int k = 0; k < order.size(); k++) {
            Object[] bind = binds.get(order.get(k));
            if (bind != null) {
                Object[] args = ((Object[]) bind[1]).clone();
                args[0] = k + 1;
                Delegation.call(p, (Method) bind[0], args);
            }
        }
    }

    private Object run(Method method) throws SQLException {
        List<Integer> order = new ArrayList<>();
        outRow = null;
        outColumns.clear();
        lastSql = sql;
        lastBinds = new HashMap<>(binds);
        if (outs.isEmpty()) {
            PreparedStatement p = statement(sql.render(null, order));
            replay(p, order, binds);
            current = p;
            Object value = Delegation.call(p, method, null);
            noteDdl(sql);
            return result(value);
        }
        PreparedStatement p = statement(sql.outCall(outs, binds.keySet(), order, outColumns));
        replay(p, order, binds);
        current = p;
        outRow = (ResultSet) result(Delegation.call(p, EXECUTE_QUERY, null));
        outRow.next();
        switch (method.getName()) {
        case "executeUpdate": return 0;
        case "executeQuery": return outRow;
        default: return false;
        }
    }

    /** Tells the kernel stand-in the object of a create, alter or drop statement that ran. */
    private static void noteDdl(SqlText ran) {
        String name = ran.ddlName();
        if (name != null) {
            Session.noteDdl(name);
        }
    }

    /** The value of an OUT parameter, read from the row the block returned. */
    private Object out(Method method, Object[] args) throws SQLException {
        int column = outColumns.indexOf(args[0]) + 1;
        if (outRow == null || column == 0) {
            throw new SQLException("parameter " + args[0] + " is not an OUT parameter of the last execution");
        }
        Object[] at = args.clone();
        at[0] = column;
        try {
            return Delegation.call(outRow, OracleResultSet.class.getMethod(method.getName(), method.getParameterTypes()), at);
        } catch (NoSuchMethodException e) {
            throw new SQLException(e);
        }
    }

    private Object result(Object value) {
        return value instanceof ResultSet
            ? ResultSetHandler.wrap((ResultSet) value, proxy, connection.real, lastSql, lastBinds) : value;
    }
}
