/*
 * Exercises MemoryContext as an in-memory naming context: slashed names walk nested subcontexts,
 * and binding, lookup, rename, listing, unbinding and destroying all work on those paths. The
 * environment is copied from the table given at construction and handed to subcontexts. The second
 * test pins the exception type, and for empty names the message, of each refused name.
 */
package oracle.aurora.naming;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Collections;
import java.util.Hashtable;
import java.util.Set;
import java.util.TreeSet;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NotContextException;

import org.junit.jupiter.api.Test;

class MemoryContextTest {

    /**
     * Collects the names of a listing into a sorted set so results compare without depending on
     * listing order.
     */
    private static Set<String> names(NamingEnumeration e) throws Exception {
        Set<String> s = new TreeSet<>();
        while (e.hasMore())
            s.add(((NameClassPair) e.next()).getName());
        return s;
    }

    @Test
    void bindLookupRenameListAndSubcontexts() throws Exception {
        Hashtable env = new Hashtable();
        env.put(Context.SECURITY_CREDENTIALS, "secret");
        MemoryContext ctx = new MemoryContext(env);
        // Added after construction, so a context keeping its own copy does not see it.
        env.put("later", "x");

        ctx.bind("a", "one");
        assertEquals("one", ctx.lookup("a"));
        ctx.rebind("a", "two");
        assertEquals("two", ctx.lookup("a"));

        Context sub = ctx.createSubcontext("sub");
        assertSame(sub, ctx.lookup("sub"));
        Context deeper = ctx.createSubcontext("sub/deeper");
        // The path sub/x resolves through sub, so the value lands in the same context object as
        // sub.
        ctx.bind("sub/x", 42);
        assertEquals(42, sub.lookup("x"));
        assertSame(deeper, ctx.lookup("sub/deeper"));

        // rename can move an entry into another context along a path.
        ctx.rename("a", "sub/b");
        assertEquals("two", ctx.lookup("sub/b"));
        assertThrows(NameNotFoundException.class, () -> ctx.lookup("a"));

        assertEquals(Set.of("sub"), names(ctx.list("")));
        assertEquals(Set.of("b", "x", "deeper"), names(ctx.list("sub")));
        NamingEnumeration bindings = ctx.listBindings("sub");
        int seen = 0;
        while (bindings.hasMore()) {
            Binding b = (Binding) bindings.next();
            // Each binding carries the same object a direct lookup in sub returns; the count
            // confirms b, x and deeper.
            assertSame(sub.lookup(b.getName()), b.getObject());
            seen++;
        }
        assertEquals(3, seen);

        ctx.unbind("sub/b");
        assertThrows(NameNotFoundException.class, () -> ctx.lookup("sub/b"));
        ctx.destroySubcontext("sub/deeper");
        assertEquals(Set.of("x"), names(sub.list("")));

        // the environment: a copy of the given table, handed on to subcontexts
        assertEquals("secret", ctx.password());
        assertNull(ctx.getEnvironment().get("later"));
        assertEquals("secret", sub.getEnvironment().get(Context.SECURITY_CREDENTIALS));
        // addToEnvironment returns the key's earlier value, null for a new key;
        // removeFromEnvironment returns the removed value.
        assertNull(ctx.addToEnvironment("k", "v"));
        assertEquals("v", ctx.getEnvironment().get("k"));
        assertEquals("v", ctx.removeFromEnvironment("k"));
        assertNull(ctx.getEnvironment().get("k"));
    }

    @Test
    void refusedNames() throws Exception {
        // A null environment gives an empty one, as the last check shows.
        MemoryContext ctx = new MemoryContext(null);
        ctx.bind("leaf", "v");
        ctx.createSubcontext("sub");
        InvalidNameException e = assertThrows(InvalidNameException.class, () -> ctx.bind("", "v"));
        assertEquals("name is empty", e.getMessage());
        e = assertThrows(InvalidNameException.class, () -> ctx.rename("leaf", ""));
        assertEquals("one or both names are empty", e.getMessage());
        // createSubcontext refuses any bound name, whether a context or a leaf.
        assertThrows(NameAlreadyBoundException.class, () -> ctx.createSubcontext("sub"));
        assertThrows(NameAlreadyBoundException.class, () -> ctx.createSubcontext("leaf"));
        // A path through a leaf value gives NotContextException, for lookup and creation alike.
        assertThrows(NotContextException.class, () -> ctx.lookup("leaf/x"));
        assertThrows(NotContextException.class, () -> ctx.createSubcontext("leaf/x"));
        assertThrows(NotContextException.class, () -> ctx.destroySubcontext("leaf"));
        // a first component that is not bound; destroying an unbound name does nothing
        assertThrows(NameNotFoundException.class, () -> ctx.bind("none/x", "v"));
        assertThrows(NameNotFoundException.class, () -> ctx.rebind("none/x", "v"));
        assertThrows(NameNotFoundException.class, () -> ctx.unbind("none/x"));
        assertThrows(NameNotFoundException.class, () -> ctx.createSubcontext("none/x"));
        assertThrows(NameNotFoundException.class, () -> ctx.destroySubcontext("none/x"));
        assertThrows(NameNotFoundException.class, () -> ctx.list("none"));
        ctx.destroySubcontext("none");
        assertEquals(Collections.emptyMap(), ctx.getEnvironment());
    }
}
