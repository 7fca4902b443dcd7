/*
 * Stands in for the database kernel behind the native methods of DbmsJava that the names,
 * character set, session, role and password jobs reach (bound by the agent,
 * standin.agent.NativeBinder). It converts the argument types (CHAR, OracleRaw) and hands on to
 * the kernel stand-in, standin.kernel. Character sets are given by number or by -1 (the
 * database's), -2 (the national), -3 (UTF-8), -4 (that of CHAR values).
 */
package oracle.aurora.rdbms;

import java.sql.SQLException;

import oracle.OracleRaw;
import oracle.sql.CHAR;
import standin.kernel.CharSets;
import standin.kernel.Dictionary;
import standin.kernel.Names;
import standin.kernel.Session;

class DbmsJavaNatives {
    /** The stored password verifier of the user named; null for no such user or one without a password. */
    static byte[] _native_getEncryptedPassword(String username) {
        return Dictionary.verifierOf(username);
    }

    static String convertCharBytesToString(byte[] inputChars, int inputCharSetID) {
        return CharSets.decode(inputChars, inputCharSetID);
    }

    static OracleRaw convertCharSets(OracleRaw inputChars, int inputCharSetID, int outputCharSetID) {
        return inputChars == null ? null
            : new OracleRaw(CharSets.convert(inputChars.getOracleBytes(), inputCharSetID, outputCharSetID));
    }

    static byte[] convertCharSetsBytes(byte[] inputChars, int inputCharSetID, int outputCharSetID) {
        return CharSets.convert(inputChars, inputCharSetID, outputCharSetID);
    }

    static byte[] convertStringToCharBytes(String inputString, int outputCharSetID) {
        return CharSets.encode(inputString, outputCharSetID);
    }

    /** kind 1: the database character set's number, 2: the national one's, 3: that of the set named (0: none). */
    static int getCharSetID(int kind, String name) {
        switch (kind) {
        case 1: return CharSets.databaseId();
        case 2: return CharSets.nationalId();
        case 3: return CharSets.id(name);
        default: throw new IllegalArgumentException("character set id kind " + kind);
        }
    }

    /** SET ROLE id: enables that role alone if the session user holds it; false and no change otherwise. */
    static boolean setRole(int id) {
        return Session.current().setRole(id);
    }

    /** Whether id is the current user, PUBLIC, or a role enabled in the session (or held by one). */
    static boolean isRoleEnabled_(int id) {
        return Session.current().isRoleEnabled(id);
    }

    /** The roles granted to owner directly, only the default ones if defaultOnly; ascending. */
    static int[] grantedRoles(int owner, boolean defaultOnly) {
        return Session.current().grantedRoles(owner, defaultOnly);
    }

    /** Whether owner holds role, directly, through other roles or through PUBLIC. */
    static boolean hasRole_(int owner, int target) {
        return Session.current().hasRole(owner, target);
    }

    /** Makes user id the effective user; gives the token for popEffectiveID (the user's number). */
    static int pushEffectiveID(int id) {
        return Session.current().push(id);
    }

    /** Ends the last pushEffectiveID, whose token it takes. */
    static void popEffectiveID(int id) {
        Session.current().pop(id);
    }

    /**
     * Makes holder.userid the session user, without a password. id_type must be 2 (a user
     * number): the holder carries no name. mode (2: the system user) changes nothing here, as the
     * stand-in has no privileges apart from roles. 0 on success, 1 for no such user, 2 for another
     * id_type.
     */
    static int kpoReauth_(ReauthHolder holder, int id_type, int mode) {
        if (id_type != 2) {  // DbmsJava.DB_USERID
            return 2;
        }
        return Session.current().reauthorize(holder.userid) ? 0 : 1;
    }

    /**
     * Makes the user named the session user if the password is its own: 0, else 1. s_d (32: SYS)
     * changes nothing here, as the stand-in has no privileges apart from roles.
     */
    static int reauth_(String name, String passwd, int s_d) {
        return Session.current().reauthenticate(name, passwd) ? 0 : 1;
    }

    /** The session's number: user, call and recursive sessions are all the one session of this JVM. */
    static int sessionID_(int s_d) {
        return Session.current().number();
    }

    static int getSessionSerialNumber(int usr) {
        return Session.current().serial(usr);
    }

    static byte[] getSessionCreateTime(int usr) {
        return Session.current().createTime(usr);
    }

    /**
     * The object of the last create, alter or drop statement of the session (unqualified, upper
     * case unless quoted), or null. thisDB changes nothing: the stand-in has no remote databases.
     */
    static CHAR NameFromLastDDL_(boolean thisDB) {
        String name = Session.lastDdl();
        try {
            return name == null ? null : new CHAR(name, null);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** results[0] receives the language, results[1] the territory. */
    static void langAndTerr(String[] results) {
        results[0] = Session.language();
        results[1] = Session.territory();
    }

    static String longName_(String s) {
        return Names.longName(s);
    }

    static String shortName_(String longName, boolean alwaysQuote) {
        return Names.shortName(longName, alwaysQuote);
    }

    static String uEscapeName_(String name) {
        return Names.uEscape(name);
    }
}
