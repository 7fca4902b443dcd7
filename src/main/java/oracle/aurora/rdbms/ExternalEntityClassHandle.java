/*
 * Presents a stored schema object to the compiler: its kind follows the handle's type, its package
 * domain is the handle's schema, and its bytes come from the handle. DbmsCompilerInterface.entity
 * builds these and sets forCompiler.
 */
package oracle.aurora.rdbms;

import java.io.IOException;
import java.io.InputStream;

import oracle.aurora.compiler.ExternalEntity;
import oracle.aurora.compiler.QName;

/**
  A stored class (or source) as the compiler and the verifier read it.
 */
public class ExternalEntityClassHandle implements ExternalEntity {
    final Handle handle;
    private final QName name;
    /**
     * Passed to handle.inputStream on each read, so it must be set before the compiler opens the
     * entity.
     */
    boolean forCompiler;

    public ExternalEntityClassHandle(Handle handle, QName name) {
        this.handle = handle;
        this.name = name;
    }

    public boolean isKind(int kind) {
        // A handle of any other type matches no kind.
        switch (handle.type()) {
        case Handle.CLASS: return kind == CLASS;
        case Handle.SOURCE: return kind == SOURCE;
        case Handle.RESOURCE: return kind == RESOURCE;
        default: return false;
        }
    }

    public QName getQualifiedName() {
        return name;
    }

    public Object getPackageDomain() {
        return handle.schema();
    }

    public InputStream getInputStream() throws IOException {
        return handle.inputStream(forCompiler);
    }
}
