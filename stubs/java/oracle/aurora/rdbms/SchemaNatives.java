/*
 * Stands in for the database kernel behind the native methods of Schema (bound by the agent,
 * standin.agent.NativeBinder): principals by number and name, and active roles, from the kernel
 * stand-in (standin.kernel.Session). Names come back as CHAR in the database character set.
 */
package oracle.aurora.rdbms;

import java.sql.SQLException;

import oracle.sql.CHAR;
import standin.kernel.Session;

class SchemaNatives {
    /** The enabled roles of the session user uid, with the roles they hold; null for another user. */
    static int[] activeRolesFromAurora(int uid) {
        return Session.current().activeRoles(uid, true);
    }

    /** The top-level active roles of uid: the enabled ones for the session user, else its default ones. */
    static int[] activeRolesFromEnv(int uid) {
        return Session.current().activeRoles(uid, false);
    }

    /**
     * The name of owner (-2 the current user, -3 the session user), or null if there is none or
     * the flags reject it: roles only if allowRole, SYS and PUBLIC not if disallowPublic, users
     * not if disallowNonRole (PUBLIC passes both); isRole[0], if given, is set on success.
     */
    static CHAR lookupName(int owner, boolean allowRole, boolean disallowPublic, boolean disallowNonRole,
                           boolean[] isRole) {
        String name = Session.current().lookupName(owner, allowRole, disallowPublic, disallowNonRole, isRole);
        try {
            return name == null ? null : new CHAR(name, null);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The number of the principal named (null: the current user) as lookupName filters it; else -1. */
    static int lookupNumber(CHAR name, boolean allowRole, boolean disallowPublic, boolean disallowNonRole,
                            boolean[] isRole) {
        return Session.current().lookupNumber(name == null ? null : name.toString(), allowRole, disallowPublic,
                                              disallowNonRole, isRole);
    }
}
