package oracle.aurora.rdbms;

import java.util.Arrays;
import java.util.Vector;

/**
  A resolver: an ordered list of (name pattern, schema) pairs telling where the
  names an object refers to are looked up. A name is looked up in the schema of
  each pair whose pattern matches it, in order (see {@link ResolverWalker}).
  A pattern is a name, a name prefix followed by '*', or '*' alone; '.' and '/'
  both separate the parts of a name. The text form is
  <code>((pattern SCHEMA)(pattern SCHEMA)...)</code>, for example
  <code>((* SCOTT)(* PUBLIC))</code>; a schema name in double quotes keeps its
  case, others are upper-cased, and the schema "-" (NoSchema) accepts the names
  its pattern matches without looking them up.
 */
public class Resolver {

    final String[] patterns;
    final Schema[] schemas;

    public Resolver(String[] patterns, Schema[] schemas)
            throws SchemaNotFoundException, InvalidResolverPatternException
    {
        if (patterns.length != schemas.length)
            throw new InvalidResolverPatternException(
                patterns.length + " patterns for " + schemas.length + " schemas");
        for (int i = 0; i < patterns.length; i++) {
            checkPattern(patterns[i]);
            if (schemas[i] == null)
                throw new SchemaNotFoundException("no schema for pattern " + patterns[i]);
        }
        this.patterns = patterns.clone();
        this.schemas = schemas.clone();
    }

    /**
      Build a resolver from its text form.
     */
    public Resolver(String spec)
            throws SchemaNotFoundException, InvalidResolverPatternException
    {
        Vector pats = new Vector();
        Vector names = new Vector();
        parse(spec, pats, names);
        patterns = new String[pats.size()];
        pats.copyInto(patterns);
        schemas = new Schema[names.size()];
        for (int i = 0; i < schemas.length; i++) {
            schemas[i] = Schema.lookup((String) names.elementAt(i));
            if (schemas[i] == null)
                throw new SchemaNotFoundException((String) names.elementAt(i));
        }
    }

    private static void checkPattern(String pattern)
            throws InvalidResolverPatternException
    {
        if (pattern == null || pattern.length() == 0)
            throw new InvalidResolverPatternException("empty pattern");
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (Character.isWhitespace(c) || c == '(' || c == ')'
                || (c == '*' && i != pattern.length() - 1))
                throw new InvalidResolverPatternException(pattern);
        }
    }

    private static void parse(String spec, Vector pats, Vector names)
            throws InvalidResolverPatternException
    {
        String[] tokens = spec.replace("(", " ( ").replace(")", " ) ").trim().split("\\s+");
        int i = 0;
        if (!tokens[i++].equals("("))
            throw new InvalidResolverPatternException(spec);
        while (i < tokens.length && tokens[i].equals("(")) {
            if (i + 3 >= tokens.length || !tokens[i + 3].equals(")")
                || tokens[i + 1].equals(")") || tokens[i + 2].equals(")"))
                throw new InvalidResolverPatternException(spec);
            checkPattern(tokens[i + 1]);
            pats.addElement(tokens[i + 1]);
            String name = tokens[i + 2];
            if (name.length() > 1 && name.startsWith("\"") && name.endsWith("\""))
                name = name.substring(1, name.length() - 1);
            else
                name = name.toUpperCase();
            names.addElement(name);
            i += 4;
        }
        if (i != tokens.length - 1 || !tokens[i].equals(")"))
            throw new InvalidResolverPatternException(spec);
    }

    /**
      The resolver of the current schema: ((* current schema)(* PUBLIC)).
     */
    public static Resolver defaultResolver() {
        try {
            return new Resolver(new String[] { "*", "*" },
                                new Schema[] { Schema.currentSchema(), Schema.publicSchema });
        }
        catch (SchemaNotFoundException e) {
            throw new InternalError("no current schema");
        }
        catch (InvalidResolverPatternException e) {
            throw new InternalError(e.getMessage());
        }
    }

    /**
      Return true if pattern matches name.
     */
    static boolean matches(String pattern, String name) {
        pattern = pattern.replace('.', '/');
        name = name.replace('.', '/');
        if (pattern.endsWith("*"))
            return name.startsWith(pattern.substring(0, pattern.length() - 1));
        return name.equals(pattern);
    }

    public boolean equals(Object obj) {
        return (obj instanceof Resolver)
            && Arrays.equals(patterns, ((Resolver) obj).patterns)
            && Arrays.equals(schemas, ((Resolver) obj).schemas);
    }

    public int hashCode() {
        return Arrays.hashCode(patterns) ^ Arrays.hashCode(schemas);
    }

    /**
      The owner numbers of the schemas, in order.
     */
    public int[] ownerNumbers() {
        int[] result = new int[schemas.length];
        for (int i = 0; i < schemas.length; i++)
            result[i] = schemas[i].ownerNumber();
        return result;
    }

    public String[] patterns() {
        return patterns.clone();
    }

    /**
      "Resolver" followed by the text form.
     */
    public String toString() {
        StringBuffer buf = new StringBuffer("Resolver(");
        for (int i = 0; i < patterns.length; i++) {
            String name = schemas[i].toString();
            if (!name.equals(name.toUpperCase()))
                name = "\"" + name + "\"";
            buf.append('(').append(patterns[i]).append(' ').append(name).append(')');
        }
        return buf.append(')').toString();
    }
}
