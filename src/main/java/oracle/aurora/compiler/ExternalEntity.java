package oracle.aurora.compiler;

import java.io.IOException;
import java.io.InputStream;

/**
 * A unit the compiler and the verifier read from outside: a class, a source or a resource,
 * known by its qualified name ("a/b/C").
 */
public interface ExternalEntity {
    int CLASS = 1;
    int SOURCE = 2;
    int RESOURCE = 3;

    boolean isKind(int kind);

    QName getQualifiedName();

    /**
     * What, besides the package name, makes two classes members of one package: the same object
     * for classes of one schema.
     */
    Object getPackageDomain();

    /** The content: class file bytes, or the source text in UTF8. */
    InputStream getInputStream() throws IOException;
}
