/*
 * Stands in for the database kernel's dictionary: the users and roles (principals) with their
 * numbers and password verifiers, the role grants, and the short names of long Java names. They
 * live in the SYS tables of stubs/db/kernel.sql and are read over the session's own connection
 * (oracle.jdbc.driver.OracleDriver.defaultConnection()), so that the session sees what it wrote
 * itself and what other sessions committed.
 */
package standin.kernel;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import oracle.jdbc.driver.OracleDriver;

public final class Dictionary {
    /** A user or a role. */
    public static final class Principal {
        public final int number;
        public final String name;
        public final boolean role;
        /** The password verifier in hex; null where no password lets one in. */
        final String verifier;

        private Principal(int number, String name, boolean role, String verifier) {
            this.number = number;
            this.name = name;
            this.role = role;
            this.verifier = verifier;
        }
    }

    private Dictionary() {
    }

    static Connection connection() throws SQLException {
        return new OracleDriver().defaultConnection();
    }

    /** The principal of that name (exactly as the database keeps it), or null. */
    public static Principal byName(String name) {
        return principal("NAME", name);
    }

    /** The principal of that number, or null. */
    public static Principal byNumber(int number) {
        return principal("NUM", number);
    }

    private static Principal principal(String column, Object value) {
        try (PreparedStatement s = connection().prepareStatement(
                 "select NUM, NAME, IS_ROLE, VERIFIER from SYS.KERNEL$PRINCIPAL where " + column + " = ?")) {
            s.setObject(1, value);
            try (ResultSet r = s.executeQuery()) {
                return r.next() ? new Principal(r.getInt(1), r.getString(2), r.getInt(3) != 0, r.getString(4)) : null;
            }
        } catch (SQLException e) {
            throw failure(e);
        }
    }

    /** The stored verifier of the user of that name; null for no such user or one without a password. */
    public static byte[] verifierOf(String user) {
        Principal p = byName(user);
        return p == null || p.role || p.verifier == null ? null : hex(p.verifier);
    }

    /**
     * A user's password verifier: SHA-256 over the UTF-8 bytes of the user name in upper case
     * followed by the password (SYS.KERNEL$VERIFIER in stubs/db/kernel.sql is the same).
     */
    public static byte[] verifier(String user, String password) {
        try {
            return MessageDigest.getInstance("SHA-256")
                .digest((user.toUpperCase(Locale.ROOT) + password).getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The roles granted to each grantee: role number to whether it is a default role. */
    static Map<Integer, Map<Integer, Boolean>> grants() {
        Map<Integer, Map<Integer, Boolean>> grants = new HashMap<>();
        try (PreparedStatement s = connection().prepareStatement(
                 "select GRANTEE, ROLE, IS_DEFAULT from SYS.KERNEL$ROLE_GRANT");
             ResultSet r = s.executeQuery()) {
            while (r.next()) {
                grants.computeIfAbsent(r.getInt(1), k -> new HashMap<>()).put(r.getInt(2), r.getInt(3) != 0);
            }
        } catch (SQLException e) {
            throw failure(e);
        }
        return grants;
    }

    /** The roles given, with every role they hold, directly or through other roles. */
    static Set<Integer> closure(Set<Integer> roles, Map<Integer, Map<Integer, Boolean>> grants) {
        Set<Integer> all = new HashSet<>();
        java.util.ArrayDeque<Integer> todo = new java.util.ArrayDeque<>(roles);
        while (!todo.isEmpty()) {
            Integer role = todo.pop();
            if (all.add(role)) {
                todo.addAll(grants.getOrDefault(role, Map.of()).keySet());
            }
        }
        return all;
    }

    /** The long name a short name stands for, or null. */
    static String longNameOf(String shortName) {
        return name("select LONG_NAME from SYS.KERNEL$LONG_NAME where SHORT_NAME = ?", shortName);
    }

    /** The short name that stands for a long name, or null. */
    static String shortNameOf(String longName) {
        return name("select SHORT_NAME from SYS.KERNEL$LONG_NAME where LONG_NAME = ?", longName);
    }

    private static String name(String query, String key) {
        try (PreparedStatement s = connection().prepareStatement(query)) {
            s.setString(1, key);
            try (ResultSet r = s.executeQuery()) {
                return r.next() ? r.getString(1) : null;
            }
        } catch (SQLException e) {
            throw failure(e);
        }
    }

    /**
     * Records a short name for a long one. Like the kernel's own dictionary changes, this is
     * committed at once, apart from the session's transaction: over a connection of its own.
     */
    static void storeShortName(String shortName, String longName) {
        try (Connection c = new OracleDriver().connect("jdbc:oracle:thin:", new Properties());
             PreparedStatement s = c.prepareStatement(
                 "insert into SYS.KERNEL$LONG_NAME (SHORT_NAME, LONG_NAME) values (?, ?)")) {
            c.setAutoCommit(true);
            s.setString(1, shortName);
            s.setString(2, longName);
            s.executeUpdate();
        } catch (SQLException e) {
            throw failure(e);
        }
    }

    static byte[] hex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    static IllegalStateException failure(SQLException e) {
        return new IllegalStateException("kernel dictionary (stubs/db/kernel.sql): " + e.getMessage(), e);
    }
}
