package oracle.aurora.rdbms;

import java.io.PrintStream;

/**
  The compiler's and verifier's view of the schema object table, for one
  schema, printing its diagnostics on a stream.
  <p>
  Only its construction is here: the compiler side that uses it (the compiler
  driver and the class verifier) is a later part of the build.
 */
public class DbmsCompilerInterface {

    protected final Schema schema;
    protected final PrintStream out;

    public DbmsCompilerInterface(Schema schema, PrintStream out) {
        this.schema = schema;
        this.out = out;
    }
}
