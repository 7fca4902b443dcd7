package oracle.jdbc.driver;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Part of the stand-in for the database's JDBC driver (see OracleDriver): a statement of the
 * database's SQL, made fit for the stand-in database (MariaDB in Oracle mode):
 * - the bind markers :N, and ?, become ?; each keeps the caller's parameter index (:N gives N,
 *   the k-th ? gives k), so :1 may come twice or after :2;
 * - names holding '#' (a comment sign for MariaDB), and the words KEY (not after PRIMARY or
 *   FOREIGN) and SCHEMA, which MariaDB reserves, are quoted as names;
 * - "select * from dual" selects DUAL's one column, DUMMY, which MariaDB's DUAL lacks.
 * String literals and quoted names stay as they are.
 */
final class SqlText {
    private static final Pattern FUNCTION =
        Pattern.compile("(?is)\\s*begin\\s+:(\\d+)\\s*:=\\s*(.*?)\\s*;\\s*end\\s*;?\\s*");
    private static final Pattern DUAL = Pattern.compile("(?i)\\bselect\\s+\\*\\s+from\\s+dual\\b");
    /** A create, alter or drop statement of a named object; group 1 is its name, without its schema. */
    private static final Pattern DDL = Pattern.compile(
        "(?is)\\s*(?:create|alter|drop)\\s+(?:or\\s+replace\\s+)?"
        + "(?:(?:and\\s+(?:compile|resolve)|noforce|force|global\\s+temporary|temporary|unique|public)\\s+)*"
        + "(?:java\\s+(?:source|class|resource)(?:\\s+named)?|package\\s+body|type\\s+body|table|view|index"
        + "|sequence|synonym|procedure|function|trigger|package|type|user|role|database)\\s+"
        + "(?:if\\s+(?:not\\s+)?exists\\s+)?(?:(?:\"[^\"]+\"|[\\w$#]+)\\s*\\.\\s*)*(\"[^\"]+\"|[\\w$#]+).*");
    private static final Pattern SELECT = Pattern.compile(
        "(?is)\\s*select\\s.*?\\sfrom\\s+([\\w$#.\"]+)\\s+where\\s(.*?)(\\sfor\\s+update(\\s+\\w+)?)?\\s*;?\\s*");

    private final String source;
    /** The text before each marker, and after the last one. */
    private final List<String> parts = new ArrayList<>();
    /** The caller's parameter index of each marker. */
    private final List<Integer> binds = new ArrayList<>();

    private SqlText(String source) {
        this.source = source;
    }

    static SqlText parse(String sql) {
        SqlText t = new SqlText(sql);
        StringBuilder b = new StringBuilder();
        String last = "";
        int n = sql.length();
        int i = 0;
        while (i < n) {
            char c = sql.charAt(i);
            char next = i + 1 < n ? sql.charAt(i + 1) : 0;
            if (c == '\'' || c == '"') {
                int j = i + 1;
                while (j < n) {
                    if (sql.charAt(j) == c) {
                        if (j + 1 < n && sql.charAt(j + 1) == c) {
                            j += 2;
                            continue;
                        }
                        break;
                    }
                    j++;
                }
                j = Math.min(j + 1, n);
                b.append(sql, i, j);
                i = j;
            } else if ((c == ':' && Character.isDigit(next)) || c == '?') {
                int j = i + 1;
                while (c == ':' && j < n && Character.isDigit(sql.charAt(j))) {
                    j++;
                }
                t.parts.add(b.toString());
                b.setLength(0);
                t.binds.add(c == '?' ? t.binds.size() + 1 : Integer.parseInt(sql.substring(i + 1, j)));
                i = j;
            } else if (Character.isLetter(c) || c == '_') {
                int j = i + 1;
                while (j < n && (Character.isLetterOrDigit(sql.charAt(j)) || "_$#".indexOf(sql.charAt(j)) >= 0)) {
                    j++;
                }
                String word = sql.substring(i, j);
                String lower = word.toLowerCase(Locale.ROOT);
                boolean quote = word.indexOf('#') >= 0 || lower.equals("schema")
                    || (lower.equals("key") && !last.equals("primary") && !last.equals("foreign"));
                b.append(quote ? '"' + word + '"' : word);
                last = lower;
                i = j;
                continue;
            } else {
                b.append(c);
                i++;
            }
            if (!Character.isWhitespace(c)) {
                last = "";
            }
        }
        t.parts.add(b.toString());
        t.parts.replaceAll(part -> DUAL.matcher(part).replaceAll("select 'X' as DUMMY from dual"));
        return t;
    }

    /**
     * For a create, alter or drop statement of a named object: the object's name as the database
     * keeps it (without its schema; upper case unless quoted). Else null.
     */
    String ddlName() {
        Matcher m = DDL.matcher(source);
        if (!m.matches()) {
            return null;
        }
        String name = m.group(1);
        return name.startsWith("\"") ? name.substring(1, name.length() - 1) : name.toUpperCase(Locale.ROOT);
    }

    /** The text with ? for every marker. */
    String text() {
        return render(null, new ArrayList<>());
    }

    /**
     * The text with each marker named in names replaced by its name and the others by ?; order
     * receives the caller's parameter index of each ?, in text order.
     */
    String render(Map<Integer, String> names, List<Integer> order) {
        StringBuilder b = new StringBuilder(parts.get(0));
        for (int k = 0; k < binds.size(); k++) {
            Integer index = binds.get(k);
            String name = names == null ? null : names.get(index);
            if (name == null) {
                order.add(index);
            }
            b.append(name == null ? "?" : name).append(parts.get(k + 1));
        }
        return b.toString();
    }

    /**
     * The statement that runs this block and returns its OUT parameters (index to SQL type) as
     * the columns of one row; columns receives the parameter of each column, order the caller's
     * parameter index of each ?. "begin :N := expression; end;" becomes "select expression from
     * dual"; any other block runs inside one that declares a variable per OUT parameter (set
     * first from its bound value, if it has one) and selects them at its end.
     */
    String outCall(Map<Integer, Integer> outs, Set<Integer> bound, List<Integer> order, List<Integer> columns) {
        Matcher m = FUNCTION.matcher(source);
        if (m.matches() && outs.size() == 1 && outs.containsKey(Integer.valueOf(m.group(1)))) {
            columns.add(Integer.valueOf(m.group(1)));
            return "select " + parse(m.group(2)).render(null, order) + " from dual";
        }
        StringBuilder declare = new StringBuilder("declare");
        StringBuilder begin = new StringBuilder(" begin ");
        StringBuilder select = new StringBuilder();
        Map<Integer, String> names = new java.util.HashMap<>();
        for (Map.Entry<Integer, Integer> out : outs.entrySet()) {
            String name = "bind$" + out.getKey();
            names.put(out.getKey(), name);
            declare.append(' ').append(name).append(' ').append(type(out.getValue())).append(';');
            if (bound.contains(out.getKey())) {
                begin.append(name).append(" := ?; ");
                order.add(out.getKey());
            }
            select.append(select.length() == 0 ? " select " : ", ").append(name);
            columns.add(out.getKey());
        }
        String block = render(names, order).trim();
        return declare + begin.toString() + block + (block.endsWith(";") ? "" : ";") + select + " from dual; end;";
    }

    private static String type(int sqlType) {
        switch (sqlType) {
        case Types.NUMERIC: case Types.DECIMAL: case Types.INTEGER: case Types.BIGINT:
        case Types.SMALLINT: case Types.TINYINT: case Types.DOUBLE: case Types.FLOAT:
        case Types.REAL: case Types.BIT: case Types.BOOLEAN:
            return "number";
        case Types.DATE: case Types.TIME: case Types.TIMESTAMP:
            return "date";
        case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: case Types.BLOB:
            return "blob";
        default:
            return "clob";
        }
    }

    /**
     * For a value of the column read by this statement, "select ... from t where condition for
     * update": the update that stores it back, "update t set column = ? where condition", or
     * null for another statement. whereBinds receives the caller's parameter index of each ? of
     * the condition.
     */
    String writeBack(String column, List<Integer> whereBinds) {
        List<Integer> order = new ArrayList<>();
        String text = render(null, order);
        Matcher m = SELECT.matcher(text);
        if (!m.matches() || m.group(3) == null) {
            return null;
        }
        int before = 0;
        for (int k = 0, at = 0; k < binds.size(); k++) {
            at += parts.get(k).length();
            if (at < m.start(2)) {
                before++;
            }
            at++;
        }
        whereBinds.addAll(order.subList(before, order.size()));
        return "update " + m.group(1) + " set \"" + column + "\" = ? where " + m.group(2);
    }
}
