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

import oracle.aurora.namespace.SerializedObjectFactory;
import oracle.aurora.namespace.SessionBasedContext;
import oracle.aurora.namespace.SessionInitialContext;
import oracle.aurora.namespace.shell.WorkingDirectoryImpl;
import oracle.aurora.util.TableWriter;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The namespace API over the tables: initial context, references, attributes, table streams. */
class NamespaceApiTest {
    private DirContext root;

    @BeforeEach
    @AfterEach
    void clean() throws NamingException {
        root = new SessionInitialContext();
        root.unbind("/nsapi");
    }

    private static Reference reference(String className, String... addr) throws NamingException {
        Vector addrs = new Vector();
        for (int i = 0; i < addr.length; i += 2) addrs.addElement(new StringRefAddr(addr[i], addr[i + 1]));
        return SessionInitialContext.getReferenceFactory().create(className, addrs,
                SerializedObjectFactory.class.getName(), null, false);
    }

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
        dir.bind("log", reference(TableStream.class.getName(), "table.name", "NSAPI_LOG"), attrs);

        assertTrue(new SessionInitialContext().lookup("/nsapi") instanceof SessionBasedContext);
        Attributes back = root.getAttributes("/nsapi/log");
        assertEquals("blue", back.get("color").get());
        assertEquals(3, back.get("size").get());
        assertEquals(2, back.size());

        TableStream log = (TableStream) new SessionInitialContext().lookup("/nsapi/log");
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
        root.rebind("/nsapi/a/r", reference("java.lang.Object"));
        root.rebind("/nsapi/a/r", reference("java.lang.String"));
        assertEquals("r ", names("/nsapi/a"));
        assertEquals("java.lang.String", ((Reference) root.lookupLink("/nsapi/a/r")).getClassName());

        root.rename("/nsapi/a/r", "/nsapi/r2");
        assertEquals("", names("/nsapi/a"));
        new WorkingDirectoryImpl(new Properties(), root).bind("/nsapi/w", reference("java.lang.Object"));
        assertEquals(3, names("/nsapi").split(" ").length);

        root.unbind("/nsapi/r2");
        root.destroySubcontext("/nsapi/a");
        assertEquals("w ", names("/nsapi"));
        assertThrows(NameNotFoundException.class, () -> root.lookup("/nsapi/a"));
    }
}
