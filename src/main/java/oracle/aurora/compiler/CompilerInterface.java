package oracle.aurora.compiler;

import java.io.IOException;
import java.io.Reader;

/**
 * The compiler's and the verifier's port to the world outside: it finds classes, serves sources,
 * takes the compiler's output and its diagnostics.
 */
public interface CompilerInterface extends FinderFactory {

    /** The text of a source as the Java compiler reads it. */
    Reader openSource(ExternalEntity source) throws IOException;

    /** The file name of a source, "a/b/C.java" or "a/b/C.sqlj". */
    String fileName(ExternalEntity source);

    /** Takes what the compiler writes: a class ("a/b/C") or a resource, by name. */
    void output(String name, int kind, byte[] bytes) throws IOException;

    /** Takes a diagnostic of the compiler. */
    void report(String message, boolean isError);

    void close() throws IOException;
}
