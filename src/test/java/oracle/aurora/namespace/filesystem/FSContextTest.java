/*
 * Tests FSContextImpl, which shows a directory tree through the JNDI Context interface.
 * Subdirectories look up as contexts and plain files as File objects, and creating, destroying,
 * renaming and listing act on the disk. A reference to the context rebuilds it on the same
 * directory. The second test covers the exceptions for clashing, missing, non-empty and
 * non-directory names.
 */
package oracle.aurora.namespace.filesystem;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.ContextNotEmptyException;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NotContextException;
import javax.naming.Reference;
import javax.naming.spi.NamingManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FSContextTest {

    /**
     * Collects a list or listBindings enumeration into a map from name to class name, or from name
     * to bound object when bindings is true.
     */
    private static Map<String, Object> entries(NamingEnumeration e, boolean bindings) throws Exception {
        Map<String, Object> m = new HashMap<>();
        while (e.hasMore()) {
            NameClassPair p = (NameClassPair) e.next();
            m.put(p.getName(), bindings ? ((Binding) p).getObject() : p.getClassName());
        }
        return m;
    }

    @Test
    void directoryAsContext(@TempDir Path dir) throws Exception {
        Files.writeString(dir.resolve("file.txt"), "x");
        Hashtable env = new Hashtable();
        env.put("k", "v");
        // The marker entry "k" lets the test check that the environment survives the reference
        // round trip.
        FSContextImpl ctx = new FSContextImpl(env, dir.toFile());

        // createSubcontext makes the directory; lookup gives a context for it, a File otherwise
        Context sub = ctx.createSubcontext("sub");
        assertTrue(Files.isDirectory(dir.resolve("sub")));
        Files.writeString(dir.resolve("sub/inner.txt"), "y");
        assertEquals(dir.resolve("file.txt").toFile(), ctx.lookup("file.txt"));
        FSContext found = (FSContext) ctx.lookup("sub");
        assertEquals(dir.resolve("sub").toFile(), found.getBackingDirectory());
        // A compound name resolves through the subdirectory and gives the same File as a lookup in
        // the subcontext.
        assertEquals(dir.resolve("sub/inner.txt").toFile(), ctx.lookup("sub/inner.txt"));
        assertEquals(dir.resolve("sub/inner.txt").toFile(), sub.lookup("inner.txt"));

        // Listing reports files under File's class name and directories under FSContextImpl's.
        assertEquals(Map.of("file.txt", File.class.getName(), "sub", FSContextImpl.class.getName()),
                     entries(ctx.list(""), false));
        Map<String, Object> b = entries(ctx.listBindings(""), true);
        assertEquals(dir.resolve("file.txt").toFile(), b.get("file.txt"));
        assertEquals(dir.resolve("sub").toFile(), ((FSContext) b.get("sub")).getBackingDirectory());
        assertEquals(Map.of("inner.txt", dir.resolve("sub/inner.txt").toFile()),
                     entries(ctx.listBindings("sub"), true));

        // The prefix goes first: "sub/inner.txt" with prefix "base" gives "base/sub/inner.txt".
        assertEquals("base/sub/inner.txt", ctx.composeName("sub/inner.txt", "base"));
        // Both names are relative to this context, so the file moves from sub up to the top
        // directory.
        ctx.rename("sub/inner.txt", "moved.txt");
        assertTrue(Files.exists(dir.resolve("moved.txt")));
        // sub is empty after the move, so it can be removed.
        ctx.destroySubcontext("sub");
        assertFalse(Files.exists(dir.resolve("sub")));

        // the reference names the factory, which makes a context on the same directory again
        Reference ref = ctx.getReference();
        // The factory named in the reference makes a new context; its directory is the absolute
        // form of dir, and it carries env.
        Object back = NamingManager.getObjectInstance(ref, null, null, env);
        assertEquals(dir.toFile().getAbsoluteFile(), ((FSContext) back).getBackingDirectory());
        assertEquals("v", ((Context) back).getEnvironment().get("k"));
        assertTrue(entries(((Context) back).list(""), false).containsKey("moved.txt"));
    }

    @Test
    void refusedOperations(@TempDir Path dir) throws Exception {
        // Built from a path string rather than from an environment and a File.
        FSContextImpl ctx = new FSContextImpl(dir.toString());
        Files.createDirectories(dir.resolve("full/child"));
        Files.writeString(dir.resolve("f"), "x");
        assertThrows(NameAlreadyBoundException.class, () -> ctx.createSubcontext("f"));
        // full holds child, so it cannot be removed; f is a file, so it is not a context.
        assertThrows(ContextNotEmptyException.class, () -> ctx.destroySubcontext("full"));
        assertThrows(NotContextException.class, () -> ctx.destroySubcontext("f"));
        assertThrows(NameNotFoundException.class, () -> ctx.list("missing"));
        assertThrows(NotContextException.class, () -> ctx.listBindings("f"));
        assertThrows(NameNotFoundException.class, () -> ctx.rename("missing", "x"));
        // an existing target is kept
        assertThrows(NameAlreadyBoundException.class, () -> ctx.rename("full", "f"));
        assertEquals("x", Files.readString(dir.resolve("f")));
    }
}
