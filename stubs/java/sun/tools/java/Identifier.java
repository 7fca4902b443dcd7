/*
 * Stand-in for the JDK's removed compiler identifier class (sun.tools.java.Identifier, gone with
 * rmic in JDK 15): a name, interned, so that equal names give the same Identifier.
 */
package sun.tools.java;

import java.util.concurrent.ConcurrentHashMap;

public final class Identifier {
    private static final ConcurrentHashMap<String, Identifier> names = new ConcurrentHashMap<>();

    private final String name;

    private Identifier(String name) {
        this.name = name;
    }

    /** The one Identifier for name. */
    public static Identifier lookup(String name) {
        return names.computeIfAbsent(name, Identifier::new);
    }

    public String toString() {
        return name;
    }
}
