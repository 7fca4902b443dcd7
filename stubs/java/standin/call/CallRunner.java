/*
 * Stands in for the database's part in hosted calls, where SQL call specs call public static
 * methods of the project: in one session it reads calls, one a line, from a file or standard
 * input, calls each method, prints its result or exception and ends the call (end-of-call
 * callbacks). When the input ends it commits the session's connection, as a client that ends
 * its session normally does. Started by bin/call; the usage below tells the input's form.
 */
package standin.call;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import oracle.OracleRaw;
import oracle.OracleString;
import oracle.aurora.memoryManager.EndOfCallRegistry;
import oracle.jdbc.driver.OracleDriver;
import oracle.sql.CHAR;

public final class CallRunner {
    private static final String USAGE = String.join("\n",
        "usage: bin/call [FILE]",
        "Reads calls, one a line, from FILE or standard input, and runs them in one session:",
        "  package.Class.method ARG ...",
        "calls the public static method of that name and number of parameters (one whose",
        "arguments all convert; where several do, one that takes the number words as",
        "numbers). An ARG is a word, or \"text with blanks\" in double quotes (\\\" and \\\\",
        "inside); the bare word null passes null (\"null\" passes the text).",
        "It converts to the parameter's type: String (or Object), oracle.OracleString,",
        "oracle.sql.CHAR as text; int, long as decimal; boolean as true or false; byte[]",
        "and oracle.OracleRaw as hex digits; another array as [E1,E2,...] of its elements",
        "(null for none).",
        "Each call prints '> ' and the line, then the result (arrays in brackets, bytes in",
        "hex, (void) for none) or 'exception: ' and what was thrown; an array argument is",
        "printed again after the call ('arg N: ...'), for methods that fill one. Empty lines",
        "and lines starting with # are skipped. The exit status is 1 if any call failed.");

    private CallRunner() {
    }

    public static void main(String[] args) throws IOException {
        if (args.length > 1 || (args.length == 1 && args[0].startsWith("-"))) {
            System.err.println(USAGE);
            System.exit(2);
        }
        // A call may send System.out elsewhere (DbmsJava.setOutput); results go to the terminal.
        PrintStream out = System.out;
        boolean failed = false;
        // The session the calls run in, begun as the database begins it.
        standin.kernel.Session.current();
        try (BufferedReader in = args.length == 0 ? new BufferedReader(new InputStreamReader(System.in))
                                                  : Files.newBufferedReader(Path.of(args[0]))) {
            String line;
            while ((line = in.readLine()) != null) {
                line = line.strip();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                out.println("> " + line);
                try {
                    run(line, out);
                } catch (Throwable t) {
                    failed = true;
                    out.println("exception: " + t);
                    for (Throwable c = t.getCause(); c != null; c = c.getCause()) {
                        out.println("  caused by: " + c);
                    }
                } finally {
                    EndOfCallRegistry.endOfCall();
                }
            }
        }
        try {
            OracleDriver.commitSession();
        } catch (SQLException e) {
            out.println("exception: commit at the end of the session: " + e);
            failed = true;
        }
        out.flush();
        System.exit(failed ? 1 : 0);
    }

    private static void run(String line, PrintStream out) throws Throwable {
        List<String> words = words(line);
        String target = words.remove(0);
        int dot = target == null ? -1 : target.lastIndexOf('.');
        if (dot < 0) {
            throw new IllegalArgumentException("not package.Class.method: " + target);
        }
        Class<?> c = Class.forName(target.substring(0, dot));
        String name = target.substring(dot + 1);
        // The method is chosen here by name, parameter count and which arguments convert, unlike a
        // SQL call spec in the database, which names the exact Java signature to bind, so no
        // overload is ever chosen there.
        List<Method> candidates = new ArrayList<>();
        for (Method m : c.getMethods()) {
            if (m.getName().equals(name) && Modifier.isStatic(m.getModifiers())
                && m.getParameterCount() == words.size()) {
                candidates.add(m);
            }
        }
        if (candidates.isEmpty()) {
            throw new NoSuchMethodException("no public static " + target + " with " + words.size() + " parameters");
        }
        // Where several fit, a number word goes to a number parameter (lookup(int) before
        // lookup(String)), then text parameters come first, then the order of the signatures.
        candidates.sort(Comparator.comparingLong((Method m) -> -numbersToNumbers(words, m))
                                  .thenComparingLong((Method m) -> -Arrays.stream(m.getParameterTypes())
                                                                          .filter(t -> t == String.class).count())
                                  .thenComparing(Method::toString));
        IllegalArgumentException mismatch = null;
        for (Method m : candidates) {
            Object[] values;
            try {
                values = new Object[words.size()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = convert(words.get(i), m.getParameterTypes()[i]);
                }
            } catch (IllegalArgumentException e) {
                mismatch = mismatch == null ? e : mismatch;
                continue;
            }
            Object result;
            try {
                result = m.invoke(null, values);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            out.println(m.getReturnType() == void.class ? "(void)" : show(result));
            for (int i = 0; i < values.length; i++) {
                if (values[i] != null && values[i].getClass().isArray() && !(values[i] instanceof byte[])) {
                    out.println("arg " + (i + 1) + ": " + show(values[i]));
                }
            }
            return;
        }
        throw new IllegalArgumentException("no public static " + target + " takes these arguments: "
                                           + mismatch.getMessage());
    }

    /** How many number words (decimal integers) m takes as int or long. */
    private static long numbersToNumbers(List<String> words, Method m) {
        Class<?>[] types = m.getParameterTypes();
        long n = 0;
        for (int i = 0; i < types.length; i++) {
            Class<?> t = types[i];
            boolean number = t == int.class || t == long.class || t == Integer.class || t == Long.class;
            if (number && words.get(i) != null && words.get(i).matches("-?[0-9]+")) {
                n++;
            }
        }
        return n;
    }

    /** The words of a line: blank-separated, "..." keeps blanks; the bare word null is null. */
    static List<String> words(String line) {
        List<String> words = new ArrayList<>();
        int i = 0;
        int n = line.length();
        while (i < n) {
            if (Character.isWhitespace(line.charAt(i))) {
                i++;
                continue;
            }
            StringBuilder b = new StringBuilder();
            boolean quoted = false;
            boolean anyQuote = false;
            while (i < n && (quoted || !Character.isWhitespace(line.charAt(i)))) {
                char ch = line.charAt(i++);
                if (ch == '"') {
                    quoted = !quoted;
                    anyQuote = true;
                } else if (quoted && ch == '\\' && i < n) {
                    b.append(line.charAt(i++));
                } else {
                    b.append(ch);
                }
            }
            if (quoted) {
                throw new IllegalArgumentException("no closing quote: " + line);
            }
            String word = b.toString();
            words.add(word.equals("null") && !anyQuote ? null : word);
        }
        return words;
    }

    private static Object convert(String word, Class<?> type) {
        if (word == null) {
            if (type.isPrimitive()) {
                throw new IllegalArgumentException("null for a " + type);
            }
            return null;
        }
        try {
            if (type.isAssignableFrom(String.class)) {
                return word;
            } else if (type == OracleString.class) {
                return new OracleString(word);
            } else if (type == CHAR.class) {
                return new CHAR(word, null);
            } else if (type == int.class || type == Integer.class) {
                return Integer.parseInt(word);
            } else if (type == long.class || type == Long.class) {
                return Long.parseLong(word);
            } else if (type == boolean.class || type == Boolean.class) {
                if (!word.equals("true") && !word.equals("false")) {
                    throw new IllegalArgumentException("not true or false: " + word);
                }
                return Boolean.valueOf(word);
            } else if (type == byte[].class) {
                return hex(word);
            } else if (type == OracleRaw.class) {
                return new OracleRaw(hex(word));
            } else if (type.isArray() && word.startsWith("[") && word.endsWith("]")) {
                String inner = word.substring(1, word.length() - 1);
                String[] items = inner.isEmpty() ? new String[0] : inner.split(",", -1);
                Object array = Array.newInstance(type.getComponentType(), items.length);
                for (int i = 0; i < items.length; i++) {
                    String item = items[i].strip();
                    Array.set(array, i, convert(item.equals("null") ? null : item, type.getComponentType()));
                }
                return array;
            }
        } catch (SQLException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        throw new IllegalArgumentException("cannot pass " + word + " as a " + type.getTypeName());
    }

    private static byte[] hex(String word) {
        if (word.length() % 2 != 0 || !word.matches("[0-9a-fA-F]*")) {
            throw new IllegalArgumentException("not hex digits: " + word);
        }
        byte[] bytes = new byte[word.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(word.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static String show(Object value) {
        if (value instanceof OracleRaw) {
            value = ((OracleRaw) value).getOracleBytes();
        }
        if (value instanceof byte[]) {
            StringBuilder b = new StringBuilder();
            for (byte x : (byte[]) value) {
                b.append(String.format("%02X", x));
            }
            return b.toString();
        }
        if (value != null && value.getClass().isArray()) {
            List<String> items = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) {
                items.add(show(Array.get(value, i)));
            }
            return "[" + String.join(", ", items) + "]";
        }
        return String.valueOf(value);
    }
}
