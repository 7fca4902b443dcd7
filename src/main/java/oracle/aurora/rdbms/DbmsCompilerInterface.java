package oracle.aurora.rdbms;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;

import oracle.aurora.compiler.CompilerInterface;
import oracle.aurora.compiler.ExternalEntity;
import oracle.aurora.compiler.QName;

import sun.tools.java.OracleClassLocation;

/**
  The compiler's and verifier's view of the schema object table, for one
  schema, printing its diagnostics on a stream. A name is found through the
  resolver of the entity it is seen from, else through this interface's
  resolver, else in the schema.
 */
public class DbmsCompilerInterface implements CompilerInterface {

    protected final Schema schema;
    protected final PrintStream out;
    /** The resolver of what the compiler writes and of names seen from nowhere; null: the default. */
    protected Resolver resolver;
    private boolean forCompiler;

    public DbmsCompilerInterface(Schema schema, PrintStream out) {
        this.schema = schema;
        this.out = out;
    }

    /** Whether classes are read in the form the compiler and the verifier read. */
    public void setForCompiler(boolean forCompiler) {
        this.forCompiler = forCompiler;
    }

    public Finder finder(ExternalEntity from) {
        Resolver r = resolver;
        if (from instanceof ExternalEntityClassHandle) {
            try {
                r = ((ExternalEntityClassHandle) from).handle.resolver();
            }
            catch (ObjectTypeChangedException gone) {
                r = null;
            }
        }
        final Resolver seenBy = r;
        return new Finder() {
            public ExternalEntity find(QName name) {
                String n = name.getName().replace('.', '/');
                ClassHandle h;
                if (seenBy != null)
                    h = Handle.lookupClass(n, seenBy);
                else if (schema instanceof NoSchema)
                    h = Handle.lookupClass(n);
                else
                    h = Handle.lookupClass(n, schema);
                return h == null ? null : entity(h, new QName(n));
            }
        };
    }

    ExternalEntityClassHandle entity(Handle h, QName name) {
        ExternalEntityClassHandle e = new ExternalEntityClassHandle(h, name);
        e.forCompiler = forCompiler;
        return e;
    }

    public Reader openSource(ExternalEntity source) throws IOException {
        return new InputStreamReader(source.getInputStream(), "UTF8");
    }

    public String fileName(ExternalEntity source) {
        return OracleClassLocation.pathToFilename(source.getQualifiedName().getName());
    }

    /** Stores a class or resource in the schema. */
    public void output(String name, int kind, byte[] bytes) throws IOException {
        try {
            if (kind == ExternalEntity.CLASS)
                ClassHandle.create(bytes, schema, resolver, false, false);
            else
                ResourceHandle.create(bytes, name, schema, false);
        }
        catch (NameInUseException | WouldReplaceException | ModifyPermissionException ex) {
            throw new IOException("cannot store " + name + ": " + ex.getMessage(), ex);
        }
    }

    public void report(String message, boolean isError) {
        out.println(message);
    }

    public void close() throws IOException {
        out.flush();
    }
}
