/*
 * Stand-in for the database maker's SQLJ translator, which turns the #sql clauses of a .sqlj
 * source into Java. This stand-in translates none: a source without #sql clauses is Java already
 * and passes on as it is; each #sql clause is reported as an error at its line.
 */
package sqlj.tools;

import java.util.List;

public final class Translator {
    private Translator() {}

    /** The Java text of a SQLJ source, or null when errors were added to errors. */
    public static String translate(String fileName, String source, List<String> errors) {
        int before = errors.size();
        int line = 1;
        for (int i = 0; i < source.length(); i++) {
            char c = source.charAt(i);
            if (c == '\n') {
                line++;
            } else if (c == '/' && source.startsWith("//", i)) {
                i = source.indexOf('\n', i) - 1;
                if (i < 0) break;
            } else if (c == '/' && source.startsWith("/*", i)) {
                int end = source.indexOf("*/", i + 2);
                if (end < 0) break;
                line += source.substring(i, end).chars().filter(ch -> ch == '\n').count();
                i = end + 1;
            } else if (c == '"' || c == '\'') {
                for (i++; i < source.length() && source.charAt(i) != c && source.charAt(i) != '\n'; i++) {
                    if (source.charAt(i) == '\\') i++;
                }
            } else if (c == '#' && source.startsWith("sql", i + 1)
                       && (i + 4 == source.length() || !Character.isJavaIdentifierPart(source.charAt(i + 4)))) {
                errors.add(fileName + ":" + line + ": #sql clauses are not supported by this translator");
            }
        }
        return errors.size() == before ? source : null;
    }
}
