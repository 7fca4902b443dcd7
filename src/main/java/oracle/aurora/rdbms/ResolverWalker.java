package oracle.aurora.rdbms;

/**
  Walks the schemas in which a resolver looks up a name: those paired with a
  pattern that matches the name, in the resolver's order.
 */
public class ResolverWalker {

    private final Resolver resolver;
    private final String name;
    private int next = 0;

    public ResolverWalker(Resolver resolver, String name) {
        this.resolver = resolver;
        this.name = name;
    }

    /**
      Return the next schema to look in, or null when there is none left.
     */
    public Schema next() {
        while (next < resolver.patterns.length) {
            int i = next++;
            if (Resolver.matches(resolver.patterns[i], name))
                return resolver.schemas[i];
        }
        return null;
    }
}
