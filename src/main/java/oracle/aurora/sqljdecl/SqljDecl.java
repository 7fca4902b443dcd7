/*
 * Reads a whole .java or .sqlj source into memory and scans it once, token by token, collecting
 * the names of the types it declares at the top level. next() turns the text into tokens, skipping
 * whitespace and comments and turning each literal into a single quote token, so that braces
 * inside them are never counted. scan() tracks the brace depth and records a name only at depth 0,
 * prefixed by the package as "a/b/". identifier() and isIdentifierNext() read or peek at the token
 * after a keyword. Every syntax error becomes a ParseException carrying the file name and the
 * current line.
 */
package oracle.aurora.sqljdecl;

import java.io.IOException;
import java.io.Reader;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Scans a .java or .sqlj source for the top-level types it declares: classes, interfaces,
 * enums, records and annotation types, and in a .sqlj source the iterator and context classes of
 * its #sql declarations. Names come back with their package, in the form "a/b/C".
 */
public class SqljDecl {
    /**
     * Used only in error messages and to decide whether "#sql" is a token.
     */
    private final String file;
    private final String text;
    private final boolean sqlj;
    /**
     * Names in the order their declarations appear in the source.
     */
    private final Vector<String> classDecls = new Vector<String>();
    private int pos;
    /**
     * One-based line of pos, advanced only by next() as it passes newlines.
     */
    private int line = 1;

    private SqljDecl(String file, String text)
    {
        this.file = file;
        this.text = text;
        this.sqlj = file.endsWith(".sqlj");
    }

    public static SqljDecl run(String file, Reader in) throws ParseException
    {
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[4096];
        try {
            // Stops when read returns no characters, whether at end of input or on a zero-length
            // read.
            for (int n; (n = in.read(buf)) > 0; ) {
                sb.append(buf, 0, n);
            }
        }
        catch (IOException ex) {
            throw new ParseException(file + ": " + ex.getMessage());
        }
        SqljDecl decl = new SqljDecl(file, sb.toString());
        decl.scan();
        return decl;
    }

    public Enumeration getClassDecls()
    {
        return classDecls.elements();
    }

    public int getClassDeclsSize()
    {
        return classDecls.size();
    }

    private void scan() throws ParseException
    {
        String pkg = "";
        int depth = 0;
        String previous = null;
        // previous is null only for the first token, so "package" counts only as the file's first
        // token.
        for (String tok = next(); tok != null; previous = tok, tok = next()) {
            if (tok.equals("{")) {
                depth++;
            }
            else if (tok.equals("}")) {
                // Types nested in a body are skipped by the depth > 0 branch, because only depth 0
                // is scanned for declarations.
                if (--depth < 0) {
                    throw error("'}' without '{'");
                }
            }
            else if (depth > 0) {
                continue;
            }
            else if (tok.equals("package") && previous == null) {
                StringBuilder name = new StringBuilder(identifier());
                while ((tok = next()) != null && tok.equals(".")) {
                    name.append('/').append(identifier());
                }
                if (!";".equals(tok)) {
                    throw error("';' expected after the package name");
                }
                // The trailing slash lets a name simply be appended: "package a.b;" and "class C"
                // give "a/b/C".
                pkg = name.append('/').toString();
            }
            else if (".".equals(previous)) {
                // A keyword after a dot, as in "Foo.class" in a top-level annotation, is not a
                // declaration.
                continue;
            }
            else if (tok.equals("class") || tok.equals("interface") || tok.equals("enum")
                     || (tok.equals("record") && isIdentifierNext())) {
                // "record" is a declaration only when an identifier follows. "@interface" also
                // lands here, because '@' is a token of its own.
                classDecls.addElement(pkg + identifier());
            }
            else if (tok.equals("#sql")) {
                // Skips modifiers up to the first kind word or terminator; "#sql public iterator
                // Iter (String n);" records Iter.
                while ((tok = next()) != null && !tok.equals("iterator") && !tok.equals("context")
                       && !tok.equals("{") && !tok.equals(";")) {
                }
                if ("iterator".equals(tok) || "context".equals(tok)) {
                    classDecls.addElement(pkg + identifier());
                }
                else if ("{".equals(tok)) {
                    // This '{' was read here and never reached the brace counting above, so it is
                    // counted here to keep the matching '}' balanced.
                    depth++;
                }
            }
        }
        if (depth > 0) {
            throw error("reached end of file while parsing: '}' expected");
        }
    }

    private ParseException error(String message)
    {
        return new ParseException(file + ":" + line + ": " + message);
    }

    private String identifier() throws ParseException
    {
        String tok = next();
        if (tok == null || !Character.isJavaIdentifierStart(tok.charAt(0))) {
            throw error("identifier expected" + (tok == null ? " at end of file" : ", found " + tok));
        }
        return tok;
    }

    private boolean isIdentifierNext() throws ParseException
    {
        // Peeks by restoring pos and line, so identifier() reads the same token again.
        int p = pos, l = line;
        String tok = next();
        pos = p;
        line = l;
        return tok != null && Character.isJavaIdentifierStart(tok.charAt(0));
    }

    /** The next token, or null at the end: an identifier, "#sql", or any other character. */
    private String next() throws ParseException
    {
        while (pos < text.length()) {
            char c = text.charAt(pos);
            if (c == '\n') {
                line++;
                pos++;
            }
            else if (Character.isWhitespace(c)) {
                pos++;
            }
            else if (text.startsWith("//", pos)) {
                while (pos < text.length() && text.charAt(pos) != '\n') pos++;
            }
            else if (text.startsWith("/*", pos)) {
                int end = text.indexOf("*/", pos + 2);
                if (end < 0) {
                    throw error("unterminated comment");
                }
                // Newlines inside the comment are counted so that later error lines stay right.
                for (; pos < end + 2; pos++) {
                    if (text.charAt(pos) == '\n') line++;
                }
            }
            else if (text.startsWith("\"\"\"", pos)) {
                int end = text.indexOf("\"\"\"", pos + 3);
                if (end < 0) {
                    throw error("unterminated text block");
                }
                for (; pos < end + 3; pos++) {
                    if (text.charAt(pos) == '\n') line++;
                }
                // A text block comes back as one quote token, so its contents, braces included,
                // never reach scan().
                return "\"";
            }
            else if (c == '"' || c == '\'') {
                for (pos++; pos < text.length() && text.charAt(pos) != c; pos++) {
                    if (text.charAt(pos) == '\n') {
                        throw error("unclosed " + (c == '"' ? "string" : "character") + " literal");
                    }
                    // Skips the escaped character, so \" or \' does not end the literal.
                    if (text.charAt(pos) == '\\') pos++;
                }
                // Reaching the end without the closing quote is an error; otherwise the increment
                // passes the closing quote.
                if (pos++ >= text.length()) {
                    throw error("unclosed literal at end of file");
                }
                return String.valueOf(c);
            }
            else if (Character.isJavaIdentifierStart(c) || Character.isDigit(c)) {
                // A number such as 12 comes back as one token here, and identifier() then rejects
                // it because it does not start with a letter.
                int start = pos;
                while (pos < text.length() && Character.isJavaIdentifierPart(text.charAt(pos))) pos++;
                return text.substring(start, pos);
            }
            else if (c == '#') {
                if (sqlj && text.startsWith("sql", pos + 1)) {
                    // Passes '#' and "sql", four characters.
                    pos += 4;
                    return "#sql";
                }
                throw error("illegal character: '#'");
            }
            else {
                pos++;
                return String.valueOf(c);
            }
        }
        return null;
    }
}
