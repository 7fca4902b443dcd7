/*
 * Tests the database-backed namespace through SessionInitialContext. It covers references bound
 * with attributes, a reference that yields a TableStream writing and reading a table, and rebind,
 * rename, list and unbind on compound names. It also checks equality of contexts and name
 * composition, and the rights a context owner sets. Each test works under /nsapi, which clean
 * unbinds before and after each test, so every test can create it again.
 */
package oracle.aurora.namespace.rdbms;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.Writer;
import java.util.Properties;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;

import com.sun.server.realm.User;
import oracle.aurora.namespace.SerializedObjectFactory;
import oracle.aurora.namespace.SessionBasedContext;
import oracle.aurora.namespace.SessionBasedReference;
import oracle.aurora.namespace.SessionInitialContext;
import oracle.aurora.namespace.shell.WorkingDirectoryImpl;
import oracle.aurora.rdbms.CurrentSchemaManager;
import oracle.aurora.util.TableWriter;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/** The namespace API over the tables: initial context, references, attributes, table streams. */
class NamespaceApiTest {
    /**
     * A new initial context made by clean before each test and used by the helpers.
     */
    private DirContext root;

    @BeforeEach
    @AfterEach
    void clean() throws NamingException {
        root = new SessionInitialContext();
        // Runs after each test as well, so nothing a test made stays under /nsapi in the shared
        // namespace.
        root.unbind("/nsapi");
    }

    /**
     * Makes a reference of the given class whose factory is SerializedObjectFactory and whose
     * addresses come from name/value pairs; addr must hold an even count.
     */
    private static Reference reference(String className, String... addr) throws NamingException {
        Vector addrs = new Vector();
        for (int i = 0; i < addr.length; i += 2) addrs.addElement(new StringRefAddr(addr[i], addr[i + 1]));
        return SessionInitialContext.getReferenceFactory().create(className, addrs,
                SerializedObjectFactory.class.getName(), null, false);
    }

    /**
     * Each listed name is followed by a space, so "r " means one entry r and "" means none.
     */
    private String names(String context) throws NamingException {
        StringBuilder b = new StringBuilder();
        for (NamingEnumeration e = root.list(context); e.hasMore(); )
            b.append(((NameClassPair) e.next()).getName()).append(' ');
        return b.toString();
    }

    @Test
    void lookupsGiveContextsAndPublishedObjectsWithTheirAttributesAndTableStreams() throws Exception {
        DirContext dir = (DirContext) root.createSubcontext("/nsapi");
        BasicAttributes attrs = new BasicAttributes("color", "blue");
        attrs.put("size", 3);
        // The table.name address names the table that the looked-up TableStream writes and reads.
        dir.bind("log", reference(TableStream.class.getName(), "table.name", "NSAPI_LOG"), attrs);

        assertTrue(new SessionInitialContext().lookup("/nsapi") instanceof SessionBasedContext);
        Attributes back = root.getAttributes("/nsapi/log");
        assertEquals("blue", back.get("color").get());
        assertEquals(3, back.get("size").get());
        // Exactly the two attributes given come back.
        assertEquals(2, back.size());

        TableStream log = (TableStream) new SessionInitialContext().lookup("/nsapi/log");
        // The table is dropped and made again so the stream starts empty; the writer is closed
        // before the reader opens, and the table is dropped at the end.
        TableWriter.delete("NSAPI_LOG");
        TableWriter.create("NSAPI_LOG");
        try (Writer w = log.getWriter()) {
            w.write("first\nsecond\n");
        }
        try (BufferedReader r = new BufferedReader(log.getReader())) {
            assertEquals("first", r.readLine());
            assertEquals("second", r.readLine());
        } finally {
            TableWriter.delete("NSAPI_LOG");
        }
    }

    @Test
    void namesOfSeveralComponentsRebindListRenameAndUnbind() throws Exception {
        root.createSubcontext("/nsapi");
        root.createSubcontext("/nsapi/a");
        // The second rebind replaces the first, so one name r remains, now of class String;
        // lookupLink gives the reference itself rather than the object it would make.
        root.rebind("/nsapi/a/r", reference("java.lang.Object"));
        root.rebind("/nsapi/a/r", reference("java.lang.String"));
        assertEquals("r ", names("/nsapi/a"));
        assertEquals("java.lang.String", ((Reference) root.lookupLink("/nsapi/a/r")).getClassName());

        // After the rename r2 sits in /nsapi and a is empty; with w bound through the shell's
        // working directory, /nsapi holds a, r2 and w, which gives the count of 3.
        root.rename("/nsapi/a/r", "/nsapi/r2");
        assertEquals("", names("/nsapi/a"));
        new WorkingDirectoryImpl(new Properties(), root).bind("/nsapi/w", reference("java.lang.Object"));
        assertEquals(3, names("/nsapi").split(" ").length);

        // a is emptied before destroySubcontext, and then only w remains.
        root.unbind("/nsapi/r2");
        root.destroySubcontext("/nsapi/a");
        assertEquals("w ", names("/nsapi"));
        assertThrows(NameNotFoundException.class, () -> root.lookup("/nsapi/a"));
    }

    @Test
    void contextsOfOneNodeAreEqualNamesComposeAfterTheirPrefixAndNewSubcontextsKeepTheirAttributes() throws Exception {
        Context dir = root.createSubcontext("/nsapi");
        // Two lookups of the same node give equal contexts.
        assertEquals(root.lookup("/nsapi"), root.lookup("/nsapi"));
        // The prefix goes first: "c" with prefix "a/b" gives "a/b/c".
        assertEquals("a/b/c", dir.composeName("c", "a/b"));
        root.createSubcontext("/nsapi/d", new BasicAttributes("color", "red"));
        assertEquals("red", root.getAttributes("/nsapi/d").get("color").get());
    }

    /** Runs as the built-in user 4, which holds no right on what the login user makes. */
    private static class AnotherUser extends CurrentSchemaManager {
        void run(Executable body) throws Throwable {
            // The token from __pushSchema is handed back in finally, so a failing body cannot
            // leave the later code running as that schema.
            int token = __pushSchema(4);
            try { body.execute(); } finally { __popSchema(token); }
        }
    }

    @Test
    void theOwnerSetsRightsFromPlainUserArraysAndAReferenceRefusesAUserWithoutThem() throws Throwable {
        SessionBasedContext dir = (SessionBasedContext) root.createSubcontext("/nsapi");
        User[] me = { dir.getOwner() };
        // me holds only the owner, so read rights on the directory and write rights on r go to the
        // owner alone.
        dir.setReadRights(me);
        dir.bind("r", reference("java.lang.Object", "a", "b"));
        SessionBasedReference r = (SessionBasedReference) dir.lookupLink("r");
        r.setWriteRights(me);
        assertEquals(me[0].getName(), r.getWriteRights()[0].getName());

        // Under the other schema every getter, dereference, remove and clear on r throws
        // SecurityException; back as the owner, size 1 shows the reference's one address survived.
        new AnotherUser().run(() -> {
            assertThrows(SecurityException.class, r::getReadRights);
            assertThrows(SecurityException.class, r::getWriteRights);
            assertThrows(SecurityException.class, r::getExecuteRights);
            assertThrows(SecurityException.class, r::getOwner);
            assertThrows(SecurityException.class, r::getCreationTS);
            assertThrows(SecurityException.class, r::getLastModified);
            assertThrows(SecurityException.class, r::dereference);
            assertThrows(SecurityException.class, () -> r.remove(0));
            assertThrows(SecurityException.class, r::clear);
        });
        assertEquals(1, r.size());
    }
}
