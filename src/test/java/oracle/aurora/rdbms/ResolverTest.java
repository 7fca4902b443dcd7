/*
 * Checks Resolver, which pairs name patterns with schemas, and ResolverWalker, which yields in
 * order the schema of each pattern that matches a class name and then null. It also checks the
 * resolver's text form, and that bad patterns, null schemas and malformed text are refused.
 */
package oracle.aurora.rdbms;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ResolverTest {
    private static List<Schema> walk(Resolver r, String name) {
        List<Schema> schemas = new ArrayList<>();
        ResolverWalker w = new ResolverWalker(r, name);
        // next returns null once no further pattern matches, which ends the loop.
        for (Schema s; (s = w.next()) != null; )
            schemas.add(s);
        return schemas;
    }

    @Test
    void namesAreLookedUpInTheSchemasOfMatchingPatternsInOrder() throws Exception {
        Schema sys = DbmsRealm.theSystemSchema, pub = DbmsRealm.thePublicSchema, none = DbmsRealm.theNoSchema;
        Resolver r = new Resolver(new String[] { "oracle/aurora/*", "java.util.List", "*" },
                                  new Schema[] { sys, pub, none });
        assertEquals(List.of(sys, none), walk(r, "oracle.aurora.rdbms.Handle"));
        assertEquals(List.of(pub, none), walk(r, "java/util/List"));
        // "java.util.List" is an exact pattern, so ListX does not match it.
        assertEquals(List.of(none), walk(r, "java.util.ListX"));
        // DbmsJava.resolver cuts the 8-character prefix to get the resolver's text form.
        assertEquals("((oracle/aurora/* SYS)(java.util.List PUBLIC)(* -))", r.toString().substring(8));
    }

    @Test
    void malformedResolversAreRefused() {
        Schema[] pub = { DbmsRealm.thePublicSchema };
        // A star inside a pattern and an empty pattern are refused, and a null schema gives
        // SchemaNotFoundException. Resolver text with unbalanced parentheses, or with more than a
        // pattern and a schema in a pair, is refused.
        assertThrows(InvalidResolverPatternException.class, () -> new Resolver(new String[] { "a*b" }, pub));
        assertThrows(InvalidResolverPatternException.class, () -> new Resolver(new String[] { "" }, pub));
        assertThrows(SchemaNotFoundException.class, () -> new Resolver(new String[] { "*" }, new Schema[1]));
        assertThrows(InvalidResolverPatternException.class, () -> new Resolver("((* SCOTT)"));
        assertThrows(InvalidResolverPatternException.class, () -> new Resolver("((* SCOTT PUBLIC))"));
    }
}
