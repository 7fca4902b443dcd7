package oracle.jdbc.driver;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import oracle.sql.BLOB;
import oracle.sql.NUMBER;

/**
 * Part of the stand-in for the database's JDBC driver (see OracleDriver): a result set over the
 * stand-in database's. A BLOB column gives a BLOB (getObject, getBLOB). The stand-in database
 * has no LOB locators: a BLOB read by "select ... from t where condition for update" is written
 * back, when its output stream is closed, by "update t set column = ? where condition" with the
 * binds of the select; any other BLOB cannot be written, as the row it came from is not locked.
 */
final class ResultSetHandler implements InvocationHandler {
    private final ResultSet real;
    private final Object statement;
    private final Connection connection;
    private final SqlText sql;
    private final Map<Integer, Object[]> binds;

    private ResultSetHandler(ResultSet real, Object statement, Connection connection, SqlText sql,
                             Map<Integer, Object[]> binds) {
        this.real = real;
        this.statement = statement;
        this.connection = connection;
        this.sql = sql;
        this.binds = binds;
    }

    static ResultSet wrap(ResultSet real, Object statement, Connection connection, SqlText sql,
                          Map<Integer, Object[]> binds) {
        return (ResultSet) Proxy.newProxyInstance(ResultSetHandler.class.getClassLoader(),
            new Class<?>[] {OracleResultSet.class}, new ResultSetHandler(real, statement, connection, sql, binds));
    }

    public Object invoke(Object self, Method method, Object[] args) throws Throwable {
        return Delegation.privileged(() -> dispatch(self, method, args));
    }

    private Object dispatch(Object self, Method method, Object[] args) throws Throwable {
        switch (method.getName()) {
        case "equals":
            return self == args[0];
        case "hashCode":
            return System.identityHashCode(self);
        case "toString":
            return "result set " + real;
        case "getStatement":
            return statement;
        case "getNUMBER":
            BigDecimal value = real.getBigDecimal(column(args[0]));
            return value == null ? null : new NUMBER(value);
        case "getBLOB":
            return blob(column(args[0]));
        case "getObject":
            if (args.length == 1 && real.getMetaData().getColumnTypeName(column(args[0])).toUpperCase(Locale.ROOT).endsWith("BLOB")) {
                return blob(column(args[0]));
            }
            break;
        default:
            break;
        }
        return Delegation.call(real, method, args);
    }

    private int column(Object key) throws SQLException {
        return key instanceof Integer ? (Integer) key : real.findColumn((String) key);
    }

    private BLOB blob(int column) throws SQLException {
        byte[] value = real.getBytes(column);
        if (value == null) {
            return null;
        }
        List<Integer> whereBinds = new ArrayList<>();
        String update = sql == null ? null : sql.writeBack(real.getMetaData().getColumnName(column), whereBinds);
        return new RowBLOB(value, update, whereBinds);
    }

    /** A BLOB that stores its new value in the row it was read from. */
    private final class RowBLOB extends BLOB {
        private final String update;
        private final List<Integer> whereBinds;

        RowBLOB(byte[] value, String update, List<Integer> whereBinds) {
            super(value);
            this.update = update;
            this.whereBinds = whereBinds;
        }

        protected void store(byte[] value) throws SQLException {
            if (update == null) {
                throw new SQLException("row containing the LOB value is not locked", "72000", 22920);
            }
            PreparedStatement p = connection.prepareStatement(update);
            try {
                List<Integer> order = new ArrayList<>(whereBinds);
                order.add(0, 0);
                StatementHandler.replay(p, order, binds);
                p.setBytes(1, value);
                p.executeUpdate();
            } catch (SQLException e) {
                throw Delegation.error(e);
            } finally {
                p.close();
            }
            super.store(value);
        }
    }
}
