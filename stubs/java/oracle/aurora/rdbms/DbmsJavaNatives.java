/*
 * Stands in for the database kernel behind the native methods of DbmsJava that the names,
 * character set, session, role and password jobs reach (bound by the agent,
 * standin.agent.NativeBinder). It converts the argument types (CHAR, OracleRaw) and hands on to
 * the kernel stand-in, standin.kernel. Character sets are given by number or by -1 (the
 * database's), -2 (the national), -3 (UTF-8), -4 (that of CHAR values).
 *
 * Import and export move a source, class or resource of the store (standin.kernel.Store) as raw
 * chunks, the MD5 of its content and then its content in chunks of at most 4000 bytes, and text
 * chunks, its full name, its resolver (text form; empty if none) and, if it has one, the name
 * of the source it was derived from. The properties are its flag bits (Handle.DEFINERS, ...); no
 * transfer flags are known. Status 1 (don't) answers an object of another type or one not found.
 */
package oracle.aurora.rdbms;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.OracleRaw;
import oracle.sql.CHAR;
import standin.kernel.CharSets;
import standin.kernel.Dictionary;
import standin.kernel.Names;
import standin.kernel.Session;
import standin.kernel.Store;
import standin.kernel.Store.Entry;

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

    private static final int CHUNK = 4000;

    private static boolean transferable(int type) {
        return type == Store.SOURCE || type == Store.CLASS || type == Store.RESOURCE;
    }

    /** 0 if the current user may import an object of that type into its schema, else 1. */
    static int startImport_(CHAR fullName, int flags, int type, int properties) {
        return transferable(type) && Store.mayModify(Session.current().currentUser()) ? 0 : 1;
    }

    /**
     * Stores the object (replacing one of that name and type) in the current schema: 0; 7 if the
     * content does not match its MD5, 8 if the first text chunk is not its name, 1 if the name is
     * in use by another type or the derived-from source does not exist.
     */
    static int endImport_(CHAR fullName, int flags, int type, int properties, byte[][] rawChunks, CHAR[] textChunks) {
        java.io.ByteArrayOutputStream content = new java.io.ByteArrayOutputStream();
        for (int i = 1; i < rawChunks.length; i++) {
            content.write(rawChunks[i], 0, rawChunks[i].length);
        }
        if (!Arrays.equals(md5(content.toByteArray()), rawChunks[0])) {
            return 7;
        }
        if (textChunks.length < 2 || !fullName.toString().equals(textChunks[0].toString())) {
            return 8;
        }
        int owner = Session.current().currentUser();
        String resolver = textChunks[1].toString().isEmpty() ? null : textChunks[1].toString();
        long derivedFrom = 0;
        if (textChunks.length > 2) {
            Entry source = Store.find(textChunks[2].toString(), owner, Store.SOURCE);
            if (source == null) {
                return 1;
            }
            derivedFrom = source.index;
        }
        try {
            Store.create(owner, fullName.toString(), type, content.toByteArray(), resolver, derivedFrom, properties,
                         null, 0, true, "DbmsJava.endImport");
        } catch (NameInUseException e) {
            return 1;
        } catch (WouldReplaceException | ModifyPermissionException e) {
            throw new IllegalStateException(e);
        }
        return 0;
    }

    /** Fills the chunks and properties[0] of the object of that short name, type and schema: 0; else 1. */
    static int startExport_(CHAR shortenedName, CHAR schemaName, int flags, int type, int[] properties,
                            byte[][][] rawChunksHolder, CHAR[][] textChunksHolder) {
        Dictionary.Principal owner = Dictionary.byName(schemaName.toString());
        Entry e = owner == null || !transferable(type) ? null : Store.find(shortenedName.toString(), owner.number, type);
        if (e == null) {
            return 1;
        }
        byte[] content = Store.content(e.index);
        List<byte[]> raw = new ArrayList<>();
        raw.add(md5(content));
        for (int at = 0; at == 0 || at < content.length; at += CHUNK) {
            raw.add(Arrays.copyOfRange(content, at, Math.min(content.length, at + CHUNK)));
        }
        List<String> text = new ArrayList<>(List.of(e.name, e.resolver == null ? "" : e.resolver));
        Entry source = e.derivedFrom == 0 ? null : Store.entry(e.derivedFrom);
        if (source != null) {
            text.add(source.name);
        }
        CHAR[] chars = new CHAR[text.size()];
        try {
            for (int i = 0; i < chars.length; i++) {
                chars[i] = new CHAR(text.get(i), null);
            }
        } catch (SQLException x) {
            throw new IllegalStateException(x);
        }
        properties[0] = e.flags;
        rawChunksHolder[0] = raw.toArray(new byte[0][]);
        textChunksHolder[0] = chars;
        return 0;
    }

    private static byte[] md5(byte[] bytes) {
        try {
            return MessageDigest.getInstance("MD5").digest(bytes);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
