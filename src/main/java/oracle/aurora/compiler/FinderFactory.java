package oracle.aurora.compiler;

/**
 * Finds the entities that names denote, as seen from a given entity (whose resolver decides
 * where a name is looked up).
 */
public interface FinderFactory {

    interface Finder {
        /** The class named ("a/b/C"), or null. */
        ExternalEntity find(QName name);
    }

    /** The names as seen from; a null from looks them up as the current schema does. */
    Finder finder(ExternalEntity from);
}
