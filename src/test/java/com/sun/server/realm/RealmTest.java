/*
 * Checks the realm registry against realm files written into a temporary home directory. Each file
 * names a realm class and a data directory. The tests expect the realm names to be listed, one
 * shared instance per name, failure for absent, directory or badly configured entries, and message
 * strings taken from each realm's own package.
 */
package com.sun.server.realm;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RealmTest {
    /** The realm of the database's users, as a realm file can name it (public constructor). */
    public static class UsersRealm extends oracle.aurora.rdbms.DbmsRealm {
        public UsersRealm() {}
    }

    @TempDir
    static Path home;

    /**
     * The home property is set once, before any test calls Realm. The file "broken" names the
     * directory "none", which is never created, so it serves as the bad-directory case.
     */
    @BeforeAll
    static void realmHome() throws Exception {
        System.setProperty("java.server.realm.home", home.toString());
        Files.createDirectory(home.resolve("data"));
        Files.writeString(home.resolve("users"),
            "classname=" + UsersRealm.class.getName() + "\ndirectory=" + home.resolve("data") + "\n");
        Files.writeString(home.resolve("broken"),
            "classname=" + UsersRealm.class.getName() + "\ndirectory=" + home.resolve("none") + "\n");
    }

    @Test
    void registryListsRealmFilesAndInstantiatesEachOnce() throws Exception {
        List<Object> names = Collections.list(Realm.getRealmNames());
        // The raw cast is needed because the enumeration yields Object. Sorting makes the check
        // independent of listing order.
        Collections.sort((List) names);
        assertEquals(List.of("broken", "users"), names);

        Realm users = Realm.get("users");
        assertTrue(users instanceof UsersRealm);
        assertEquals("users", users.getName());
        assertEquals(new File(home.toFile(), "data"), users.getRealmDir());
        // A second lookup must return the same instance, not a new one.
        assertSame(users, Realm.get("users"));
    }

    @Test
    void missingFilesDirectoriesAndBadDirectoriesAreNoRealms() {
        assertThrows(NoSuchRealmException.class, () -> Realm.get("nobody"));
        // "data" exists under the home directory, but it is a directory and not a realm file.
        assertThrows(NoSuchRealmException.class, () -> Realm.get("data"));
        assertThrows(NoSuchRealmException.class, () -> Realm.get("broken"));
    }

    @Test
    void eachRealmReadsTheStringsOfItsOwnPackage() {
        assertEquals("Test", new UsersRealm().getAuthType());   // the tests' com/sun/server/realm/LocalStrings
        assertEquals("Unknown", oracle.aurora.rdbms.DbmsRealm.SINGLETON.getAuthType());
    }
}
