package oracle.aurora.rdbms;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.aurora.compiler.ExternalEntity;
import oracle.aurora.compiler.QName;

/**
  The compiler interface of one compile in the current schema: it serves the
  source to compile, keeps the compiler's errors and, when closed after the
  compile went well, stores what the compiler wrote as classes and resources
  of the schema, with the source's resolver.
 */
class OracleLocatorInterface extends DbmsCompilerInterface {
    private final Map<String, Object[]> outputs = new LinkedHashMap<String, Object[]>();
    private final StringBuffer errors = new StringBuffer();
    private boolean ok;

    OracleLocatorInterface() {
        super(Schema.currentSchema(), System.out);
        setForCompiler(true);
    }

    ExternalEntity getTopLevelSource(String name) throws IOException {
        SourceHandle h = Handle.lookupSource(name, schema);
        if (h == null)
            throw new IOException("source " + name + " not found in " + schema);
        try {
            resolver = h.resolver();
        }
        catch (ObjectTypeChangedException ex) {
            throw new IOException(ex.getMessage());
        }
        return entity(h, new QName(name));
    }

    /** The compiler's error messages, one a line. */
    String errors() {
        return errors.toString();
    }

    void setOk(boolean ok) {
        this.ok = ok;
    }

    public void output(String name, int kind, byte[] bytes) {
        outputs.put(name, new Object[] {Integer.valueOf(kind), bytes});
    }

    public void report(String message, boolean isError) {
        super.report(message, isError);
        if (isError)
            errors.append('\n').append(message);
    }

    public void close() throws IOException {
        if (ok) {
            for (Map.Entry<String, Object[]> e : outputs.entrySet())
                super.output(e.getKey(), (Integer) e.getValue()[0], (byte[]) e.getValue()[1]);
        }
        outputs.clear();
        super.close();
    }
}
