/*
 * Stands in for the database kernel's state of a session, kept in memory for the one session of
 * this JVM: its number (the stand-in database connection's id), serial number and start time; the
 * session user (at first the login user, the setting db.user / DB_USER), the stack of effective
 * users pushed over it (definer's rights), the enabled roles (at first the session user's default
 * roles); the name of the object of the last DDL statement (noted by the JDBC stand-in); the
 * language and territory (settings db.language / DB_LANGUAGE, default AMERICAN, and
 * db.territory / DB_TERRITORY, default AMERICA). Principals come from the Dictionary. PUBLIC
 * stands for every user: the roles granted to it count for everyone. As the VM does, the session's
 * start installs the VM plug-in's security manager (EnvironmentSpecific.securityManager()), and
 * the kernel's own work (settings, JDBC) runs outside Java's permission checks.
 */
package standin.kernel;

import java.nio.ByteBuffer;
import java.security.AccessController;
import java.security.MessageDigest;
import java.security.PrivilegedAction;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import standin.kernel.Dictionary.Principal;

public final class Session {
    public static final int SYS = 0;
    public static final int PUBLIC = 1;
    /** The owner numbers that stand for the current (effective) user and for the session user. */
    public static final int CURRENT = -2;
    public static final int LOGIN = -3;

    private static Session current;
    private static volatile String lastDdl;
    private static final String language = setting("db.language", "DB_LANGUAGE", "AMERICAN");
    private static final String territory = setting("db.territory", "DB_TERRITORY", "AMERICA");

    private final int number;
    private final long created;
    private final int serial;
    private int user;
    private final List<Integer> effective = new ArrayList<>();
    /** The roles enabled by login or by setRole, without the roles they hold. */
    private Set<Integer> enabled;

    /** The session of this JVM, begun at its first use. */
    public static synchronized Session current() {
        if (current == null) {
            current = new Session();
            // As the VM does when a session starts: its plug-in's security manager, if it has one.
            SecurityManager manager = oracle.aurora.vm.EnvironmentSpecific.securityManager();
            if (manager != null && System.getSecurityManager() == null) {
                // A first check, before it is in force, loads the classes its checks use.
                manager.checkPermission(new RuntimePermission("setSecurityManager"));
                System.setSecurityManager(manager);
            }
        }
        return current;
    }

    private Session() {
        number = connectionId();
        created = System.currentTimeMillis();
        // Tells apart sessions that got the same number, as the database's numbers start anew
        // with each start of the stand-in database.
        serial = (int) (created / 1000 % 65535) + 1;
        String login = setting("db.user", "DB_USER", "APPUSER").toUpperCase(Locale.ROOT);
        Principal p = Dictionary.byName(login);
        if (p == null || p.role) {
            throw new IllegalStateException("login user " + login
                                            + " is not a user in SYS.KERNEL$PRINCIPAL: run stubs/db/start");
        }
        logIn(p.number);
    }

    private static int connectionId() {
        try (Statement s = Dictionary.connection().createStatement();
             ResultSet r = s.executeQuery("select connection_id() from dual")) {
            r.next();
            return r.getInt(1);
        } catch (SQLException e) {
            throw Dictionary.failure(e);
        }
    }

    /** A setting: the system property, else the environment variable, else the default. */
    public static String setting(String property, String variable, String fallback) {
        String value = AccessController.doPrivileged((PrivilegedAction<String>) () -> {
            String v = System.getProperty(property);
            return v == null || v.isEmpty() ? System.getenv(variable) : v;
        });
        return value == null || value.isEmpty() ? fallback : value;
    }

    public int number() {
        return number;
    }

    /** The serial number of session sid: known for this session only, else 0. */
    public int serial(int sid) {
        return sid == number ? serial : 0;
    }

    /** The start time of session sid, as 8 bytes of milliseconds since 1970; null for another session. */
    public byte[] createTime(int sid) {
        return sid == number ? ByteBuffer.allocate(8).putLong(created).array() : null;
    }

    public synchronized int user() {
        return user;
    }

    /** The effective user: the last one pushed, else the session user. */
    public synchronized int currentUser() {
        return effective.isEmpty() ? user : effective.get(effective.size() - 1);
    }

    /**
     * Makes a user (CURRENT and LOGIN as above) the effective user until the matching pop.
     * Returns the token for pop: the user's number.
     */
    public synchronized int push(int id) {
        int n = id == LOGIN ? user : id == CURRENT ? currentUser() : id;
        Principal p = n < 0 ? null : Dictionary.byNumber(n);
        if (p == null || p.role) {
            throw new IllegalArgumentException(id + " is not the number of a user");
        }
        effective.add(n);
        return n;
    }

    /** Ends the last push, whose token must be given. */
    public synchronized void pop(int token) {
        int top = effective.isEmpty() ? -1 : effective.get(effective.size() - 1);
        if (effective.isEmpty() || top != token) {
            throw new IllegalStateException("pop of effective user " + token + " does not match the last push ("
                                            + (effective.isEmpty() ? "none" : top) + ")");
        }
        effective.remove(effective.size() - 1);
    }

    /**
     * The name of a principal (CURRENT and LOGIN as above) if it passes the filters: roles only
     * if allowRole, SYS and PUBLIC not if disallowPublic, users not if disallowNonRole (PUBLIC
     * counts as either). isRole[0], if given, tells whether it is a role (PUBLIC is). Else null.
     */
    public String lookupName(int owner, boolean allowRole, boolean disallowPublic, boolean disallowNonRole,
                             boolean[] isRole) {
        int n = owner == LOGIN ? user() : owner == CURRENT ? currentUser() : owner;
        Principal p = n < 0 ? null : Dictionary.byNumber(n);
        return admits(p, allowRole, disallowPublic, disallowNonRole, isRole) ? p.name : null;
    }

    /** The number of the principal named (null: the effective user) as lookupName filters it; else -1. */
    public int lookupNumber(String name, boolean allowRole, boolean disallowPublic, boolean disallowNonRole,
                            boolean[] isRole) {
        Principal p = name == null ? Dictionary.byNumber(currentUser()) : Dictionary.byName(name);
        return admits(p, allowRole, disallowPublic, disallowNonRole, isRole) ? p.number : -1;
    }

    private static boolean admits(Principal p, boolean allowRole, boolean disallowPublic, boolean disallowNonRole,
                                  boolean[] isRole) {
        if (p == null || (disallowPublic && (p.number == SYS || p.number == PUBLIC))) {
            return false;
        }
        if (p.number != PUBLIC && (p.role ? !allowRole : disallowNonRole)) {
            return false;
        }
        if (isRole != null) {
            isRole[0] = p.role;
        }
        return true;
    }

    /**
     * The roles granted to owner itself (not through other roles); if defaultOnly, the roles it
     * holds by default: its default roles and every role those hold.
     */
    public int[] grantedRoles(int owner, boolean defaultOnly) {
        Set<Integer> roles = new HashSet<>();
        Map<Integer, Map<Integer, Boolean>> grants = Dictionary.grants();
        grants.getOrDefault(owner, Map.of())
            .forEach((role, isDefault) -> { if (isDefault || !defaultOnly) roles.add(role); });
        return sorted(defaultOnly ? Dictionary.closure(roles, grants) : roles);
    }

    /** Whether owner holds role: PUBLIC, or granted to it or to PUBLIC, directly or through other roles. */
    public boolean hasRole(int owner, int role) {
        if (role == PUBLIC) {
            return true;
        }
        Map<Integer, Map<Integer, Boolean>> grants = Dictionary.grants();
        return Dictionary.closure(granted(owner, grants), grants).contains(role);
    }

    /** The roles granted to owner and to PUBLIC, directly. */
    private static Set<Integer> granted(int owner, Map<Integer, Map<Integer, Boolean>> grants) {
        Set<Integer> roles = new HashSet<>(grants.getOrDefault(owner, Map.of()).keySet());
        roles.addAll(grants.getOrDefault(PUBLIC, Map.of()).keySet());
        return roles;
    }

    /**
     * SET ROLE: enables role alone, if the session user holds it (see hasRole). PUBLIC, users and
     * unknown numbers give false, and the enabled roles stay.
     */
    public synchronized boolean setRole(int role) {
        Principal p = role < 0 || role == PUBLIC ? null : Dictionary.byNumber(role);
        if (p == null || !p.role || !hasRole(user, role)) {
            return false;
        }
        enabled = new HashSet<>(Set.of(role));
        return true;
    }

    /**
     * Whether id is the effective user, PUBLIC, or a role enabled in the session: enabled by login
     * or setRole, granted to PUBLIC, or held by one of those.
     */
    public synchronized boolean isRoleEnabled(int id) {
        if (id == PUBLIC || id == currentUser()) {
            return true;
        }
        Map<Integer, Map<Integer, Boolean>> grants = Dictionary.grants();
        Set<Integer> roles = new HashSet<>(enabled);
        roles.addAll(grants.getOrDefault(PUBLIC, Map.of()).keySet());
        return Dictionary.closure(roles, grants).contains(id);
    }

    /**
     * The active roles of user uid. For the session user: the enabled roles and those granted to
     * PUBLIC, with (all) or without the roles they hold. For another user, all gives null (the
     * session knows only its own user's roles), else its default roles and PUBLIC's.
     */
    public synchronized int[] activeRoles(int uid, boolean all) {
        Map<Integer, Map<Integer, Boolean>> grants = Dictionary.grants();
        Set<Integer> roles;
        if (uid == user) {
            roles = new HashSet<>(enabled);
        } else if (all) {
            return null;
        } else {
            roles = defaultRoles(uid, grants);
        }
        roles.addAll(grants.getOrDefault(PUBLIC, Map.of()).keySet());
        return sorted(all ? Dictionary.closure(roles, grants) : roles);
    }

    /** Makes the user of that number the session user, without a password; false if there is none. */
    public synchronized boolean reauthorize(int userId) {
        Principal p = userId < 0 ? null : Dictionary.byNumber(userId);
        if (p == null || p.role) {
            return false;
        }
        logIn(p.number);
        return true;
    }

    /** Makes the user of that name the session user if the password is its own; else false. */
    public synchronized boolean reauthenticate(String name, String password) {
        Principal p = name == null ? null : Dictionary.byName(name);
        if (p == null || p.role || p.verifier == null || password == null
            || !MessageDigest.isEqual(Dictionary.hex(p.verifier), Dictionary.verifier(p.name, password))) {
            return false;
        }
        logIn(p.number);
        return true;
    }

    private void logIn(int id) {
        user = id;
        enabled = defaultRoles(id, Dictionary.grants());
    }

    private static Set<Integer> defaultRoles(int id, Map<Integer, Map<Integer, Boolean>> grants) {
        Set<Integer> roles = new HashSet<>();
        grants.getOrDefault(id, Map.of()).forEach((role, isDefault) -> { if (isDefault) roles.add(role); });
        return roles;
    }

    private static int[] sorted(Set<Integer> roles) {
        return roles.stream().mapToInt(Integer::intValue).sorted().toArray();
    }

    public static String language() {
        return language;
    }

    public static String territory() {
        return territory;
    }

    /** Notes the object of a DDL statement that ran (the JDBC stand-in calls it). */
    public static void noteDdl(String objectName) {
        lastDdl = objectName;
    }

    /** The object of the last DDL statement of this JVM's session, or null if none ran. */
    public static String lastDdl() {
        return lastDdl;
    }
}
