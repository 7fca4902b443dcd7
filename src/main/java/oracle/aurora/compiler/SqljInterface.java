/*
 * Wraps another CompilerInterface and passes every call straight to it, except openSource for a
 * file whose name ends in .sqlj. For such a file it reads the whole source text and runs it
 * through the SQLJ translator. It reports each translator message through the wrapped interface
 * and returns the generated Java text in place of the original. When the translator yields null,
 * it throws an IOException once the messages are out.
 */
package oracle.aurora.compiler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import sqlj.tools.Translator;

/**
 * The compiler interface seen through SQLJ: a .sqlj source reaches the Java compiler as the
 * SQLJ translator's Java text; everything else passes to the interface underneath.
 */
public class SqljInterface implements CompilerInterface {
    private final CompilerInterface inner;

    public SqljInterface(CompilerInterface inner)
    {
        this.inner = inner;
    }

    public Reader openSource(ExternalEntity source) throws IOException
    {
        Reader in = inner.openSource(source);
        String file = inner.fileName(source);
        if (!file.endsWith(".sqlj")) {
            return in;
        }
        // BufferedReader.lines splits on \n, \r or \r\n, so the joined text has \n line ends and
        // one final \n; for example "a\r\nb" becomes "a\nb\n".
        String text = new BufferedReader(in).lines().collect(Collectors.joining("\n", "", "\n"));
        List<String> errors = new ArrayList<String>();
        String java = Translator.translate(file, text, errors);
        // Every translator message is reported as an error, and this happens before the null check
        // so the messages still reach the user when translation fails.
        for (int i = 0; i < errors.size(); i++) {
            inner.report(errors.get(i), true);
        }
        if (java == null) {
            throw new IOException("SQLJ translation of " + file + " failed");
        }
        return new StringReader(java);
    }

    public String fileName(ExternalEntity source)
    {
        return inner.fileName(source);
    }

    public Finder finder(ExternalEntity from)
    {
        return inner.finder(from);
    }

    public void output(String name, int kind, byte[] bytes) throws IOException
    {
        inner.output(name, kind, bytes);
    }

    public void report(String message, boolean isError)
    {
        inner.report(message, isError);
    }

    public void close() throws IOException
    {
        inner.close();
    }
}
