/*
 * Drives the session shell end to end: each test feeds commands as text to a fresh Shell, with the
 * standard streams swapped for in-memory ones, and checks the exact printed text, prompts
 * included. The commands work on the stored namespace under /nsjobs, which is removed before and
 * after every test so no test sees another's tree. Some tests call shell classes directly or
 * change the session's user with As, then read the result back through another sh call.
 */
package oracle.aurora.namespace.shell;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.Vector;

import javax.naming.NamingException;

import oracle.aurora.namespace.SessionInitialContext;
import oracle.aurora.rdbms.ClassHandle;
import oracle.aurora.rdbms.CurrentSchemaManager;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/** The session shell's jobs, each through Shell as sess_sh runs it, over the namespace tables. */
class SessionShellTest {

    /** Runs one shell session with the arguments and input; returns what it printed. */
    static String sh(String input, String... args) {
        // The standard streams are saved so the finally block can put them back even when the
        // shell throws.
        PrintStream out = System.out, err = System.err;
        InputStream in = System.in;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Out and err share one autoflushing stream, so messages and normal output interleave in
        // the order the shell wrote them.
        PrintStream p = new PrintStream(buf, true);
        System.setOut(p);
        System.setErr(p);
        System.setIn(new ByteArrayInputStream(input.getBytes()));
        try {
            new Shell().invoke(args);
        } catch (NamingException e) {
            // A NamingException that escapes the shell lands in the same buffer, in order with the
            // rest of the output.
            p.println(e.getMessage());
        } finally {
            System.setOut(out);
            System.setErr(err);
            System.setIn(in);
        }
        return buf.toString();
    }

    /**
     * Namespace objects outlive the session, so removing /nsjobs both before and after keeps tests
     * apart; when it is missing, rm only prints a message that is discarded.
     */
    @BeforeEach
    @AfterEach
    void clean() {
        sh("rm -r /nsjobs\n");
    }

    @Test
    void startsWithWelcomeAndPromptAndAnswersHelpVersionAndExit() {
        // The pwd after exit must print nothing: the output ends with the version, then the prompt
        // that exit was typed at.
        String out = sh("help\nversion\nexit\npwd\n");
        assertTrue(out.startsWith("--Session Shell--\n"), out);
        assertTrue(out.contains("$ Commands are of the format"), out);
        assertTrue(out.contains("    chown          change an objects owner\n    mkdir"), out);
        assertTrue(out.endsWith("$ 1.0\n$ "), out);
        assertTrue(sh("pwd\n").endsWith("$ /\n$ "), "end of input ends the session quietly");
        // With an option and no input only the usage or version text is printed, with no welcome
        // line or prompt, as the exact match on -v shows.
        assertTrue(sh("", "-h").contains("Usage: sess_sh"));
        assertEquals("1.0\n", sh("", "-v"));
    }

    @Test
    void workingDirectoryAndEnvironment(@org.junit.jupiter.api.io.TempDir Path dir) throws Exception {
        Path script = dir.resolve("script");
        Files.writeString(script, "cd /nsjobs/a\nmkdir b\n");
        // Trace of the expected output: cd prints nothing, so each cd then pwd shows as "$ $
        // path"; cd .. from /nsjobs/a gives /nsjobs/, bare cd goes to / until HOME is set and to
        // /nsjobs after, ~/a expands to /nsjobs/a/, and setenv PROMPT turns the prompt to ">> ".
        String out = sh("mkdir -path /nsjobs/a\ncd /nsjobs\npwd\ncd a\npwd\ncd ..\npwd\ncd .\npwd\n"
                        + "cd\npwd\nsetenv HOME /nsjobs\ncd\npwd\ncd ~/a\npwd\nsetenv PROMPT >>\nenv\n"
                        + "@" + script + "\npwd\nls\nsource oracle.aurora.naming.Messages\nenv\n");
        assertTrue(out.contains("$ $ /nsjobs/\n$ $ /nsjobs/a/\n$ $ /nsjobs/\n$ $ /nsjobs/\n$ $ /\n$ $ $ /nsjobs/\n"
                                + "$ $ /nsjobs/a/\n$ >> "), out);
        assertTrue(out.contains("PROMPT=>>\n") && out.contains("HOME=/nsjobs\n"), out);
        // The script run with @ moves the calling session's working directory, and its mkdir is
        // relative to that, so pwd then gives /nsjobs/a/ and ls shows b/.
        assertTrue(out.contains(">> /nsjobs/a/\n>> b/"), out);
        assertTrue(out.contains("NAME_IS_EMPTY=name is empty\n$ "), out);
        // Reads the Linux /proc list of this process's open descriptors; none may resolve to the
        // script, so running a script has to close it.
        for (File fd : new File("/proc/self/fd").listFiles())
            assertNotEquals(script.toFile().getCanonicalFile(), fd.getCanonicalFile(), "the script is closed");
    }

    @Test
    void contextsAreMadeListedMovedLinkedAndRemovedAndOutliveTheSession() {
        String out = sh("mkdir -path /nsjobs/a/b\ncd /nsjobs\nmkdir c\nls\nln a d\nmv c e\nls\n"
                        + "rm -r a\nls_old -R\n");
        assertTrue(out.contains("$ a/   c/   \n"), out);
        assertTrue(out.contains("$ a/   d/   e/   \n"), out);
        // d is a second name of a: removing a leaves d and what it holds
        assertTrue(out.contains(".: \nd/    e/    \n./d:\nb/    \n./d/b:\n./e:\n"), out);
        // A new session still sees d and its child b, so links and contexts are stored rather than
        // held by the session.
        assertTrue(sh("ls /nsjobs/d\n").contains("$ b/   \n"));
        out = sh("ls -R /nsjobs\nls -l /nsjobs\n");
        assertTrue(out.contains("$ /nsjobs:\nd/    e/    \n/nsjobs/d:\nb/    \n/nsjobs/d/b:\n/nsjobs/e:\n$ "), out);
        assertTrue(out.contains(" Read     Write    Exec     Owner    Date Time    Name"), out);
        // In an ls -l row the read, write and exec columns and the owner all show APPUSER,
        // followed by month, day, then a time or a year, and the name.
        assertTrue(out.matches("(?s).*\n APPUSER  APPUSER  APPUSER  APPUSER  \\w{3} \\d\\d (\\d\\d:\\d\\d| \\d{4}) e\n.*"), out);
        sh("rm -r /nsjobs/d\n");
        assertTrue(sh("ls /nsjobs\n").contains("$ e/   \n"));
    }

    @Test
    void listingsTakeEveryOptionFormQuotedNamesAndTheEmptyName() {
        String out = sh("mkdir -path /nsjobs/a/b\ncd \"/nsjobs\"\npwd\nls_old -dl a\nls_old -Rl a\nls_old a .\nls \"\"\n");
        assertTrue(out.contains("$ $ $ /nsjobs/\n$  Read "), out);
        assertTrue(out.matches("(?s).*\n APPUSER  APPUSER  APPUSER  APPUSER  \\w{3} \\d\\d (\\d\\d:\\d\\d| \\d{4}) a\n\\$ a:\n Read .*"), out);
        assertTrue(out.matches("(?s).*\n APPUSER  APPUSER  APPUSER  APPUSER  \\w{3} \\d\\d (\\d\\d:\\d\\d| \\d{4}) b\na/b:\n\\$ b/    \n\\$ a/   \n\\$ "), out);
    }

    @Test
    void workingDirectoryBindsAndRenamesFromASubdirectory() throws Exception {
        sh("mkdir -path /nsjobs/a\n");
        WorkingDirectoryImpl wd = new WorkingDirectoryImpl(new Properties(), new SessionInitialContext());
        wd.cd("/nsjobs/a");
        wd.bind("r", SessionInitialContext.getReferenceFactory().create("java.lang.String", new Vector(), null, null, false));
        // The target "../s" is relative to /nsjobs/a, so the reference lands at /nsjobs/s, listed
        // without a slash because it is not a context.
        wd.rename("r", "../s");
        assertTrue(sh("ls /nsjobs\n").contains("$ a/   s    \n"));
    }

    @Test
    void mistakesPrintTheirMessageAndTheShellGoesOn() {
        // Each bad command prints one line and the session goes on: the first mkdir succeeds since
        // /nsjobs was just removed, the second finds the name bound, and rm without -r refuses a
        // context.
        String out = sh("mkdir /nsjobs\ncd /nsjobs/none\nmkdir /nsjobs\nrm /nsjobs\npwd\nsetenv X\nmv a\n");
        assertTrue(out.contains("$ /nsjobs/none : name does not exist: none\n"), out);
        assertTrue(out.contains("$ Cannot create directory: name is already bound: nsjobs\n"), out);
        assertTrue(out.contains("$ cannot remove /nsjobs : use \"-r\" to remove directory \"nsjobs\"\n$ /\n"), out);
        assertTrue(out.contains("$ Usage: setenv key value\n$ Usage: mv from to\n"), out);
        out = sh("bind /nsjobs/x -c\nbind /nsjobs/x -rebind\npwd\n");
        assertTrue(out.contains("$ Usage: bind ") && out.endsWith("$ /\n$ "), out);
    }

    @Test
    void referencesAreBoundReboundAndListed() throws Exception {
        // /nsjobs/r does not exist before the first bind, yet r lists fed/ and log afterward, so
        // bind makes the missing contexts; each -string pair adds one address.
        String out = sh("bind /nsjobs/r/log -c oracle.aurora.namespace.rdbms.TableStream"
                        + " -f oracle.aurora.namespace.SerializedObjectFactory -string table.name NSLOG\n"
                        + "bind /nsjobs/r/log -c java.lang.Object\n"
                        + "bind /nsjobs/r/log -rebind -c java.lang.Object -string a b\n"
                        + "bind /nsjobs/r/fed -context -c java.lang.Object\nls /nsjobs/r\nls /nsjobs/r/log\n");
        assertTrue(out.contains("$ Cannot create object: name is already bound: log\n"), out);
        assertTrue(out.contains("$ fed/   log    \n$ /nsjobs/r/log\n"), out);
        new BindReference().invoke(new String[] {"/nsjobs/r/br", "-c", "java.lang.String"});
        assertTrue(sh("ls /nsjobs/r\n").contains("br     fed/   log    \n"));
    }

    /** Who the session runs as, for a while. */
    static class As extends CurrentSchemaManager {
        /**
         * Exposes the protected schema push so commands can run as another user; the returned
         * token must go back to pop.
         */
        int push(int user) {
            return __pushSchema(user);
        }

        void pop(int token) {
            __popSchema(token);
        }
    }

    @Test
    void rightsAndOwnersRefuseAndAllowAnotherUser() {
        String unauthenticated = "AURORA$ORB$UNAUTHENTICATED";
        As as = new As();
        sh("mkdir -path /nsjobs/p\n");
        // Each push is popped in finally, so the session gets its own user back even when an
        // assertion fails.
        int token = as.push(4);
        try {
            assertTrue(sh("mkdir /nsjobs/p/x\n").contains("Cannot create directory: "));
        } finally {
            as.pop(token);
        }
        // Grants read and exec on /nsjobs and write on /nsjobs/p to the unauthenticated name; with
        // these the pushed user can create x and list p.
        sh("chmod +r " + unauthenticated + " +e " + unauthenticated + " /nsjobs\n"
           + "chmod +r PUBLIC +w " + unauthenticated + " /nsjobs/p\n");
        token = as.push(4);
        try {
            assertTrue(sh("mkdir /nsjobs/p/x\nls /nsjobs/p\n").contains("\n$ $ x/   \n"));
        } finally {
            as.pop(token);
        }
        String out = sh("chmod -w " + unauthenticated + " /nsjobs/p\nchown SYS /nsjobs/p\n"
                        + "chmod +w APPUSER /nsjobs/p\nchown NOBODY /nsjobs\n");
        assertTrue(out.contains("$ /nsjobs/p : no permission: "), out);
        assertTrue(out.contains("$ cannot chown /nsjobs : NOBODY\n"), out);
        token = as.push(4);
        try {
            assertTrue(sh("mkdir /nsjobs/p/y\n").contains("Cannot create directory: no permission"));
        } finally {
            as.pop(token);
        }
    }

    @Test
    void javaRunsTheMainOfAStoredClassWithTheArguments() throws Exception {
        // Generates hello/Hello with just a static main printing Arrays.toString of its arguments;
        // with COMPUTE_MAXS, ASM ignores the values given to visitMaxs.
        ClassWriter w = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        w.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC, "hello/Hello", null, "java/lang/Object", null);
        MethodVisitor m = w.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC, "main", "([Ljava/lang/String;)V", null, null);
        m.visitCode();
        m.visitFieldInsn(Opcodes.GETSTATIC, "java/lang/System", "out", "Ljava/io/PrintStream;");
        m.visitVarInsn(Opcodes.ALOAD, 0);
        m.visitMethodInsn(Opcodes.INVOKESTATIC, "java/util/Arrays", "toString", "([Ljava/lang/Object;)Ljava/lang/String;", false);
        m.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/io/PrintStream", "println", "(Ljava/lang/String;)V", false);
        m.visitInsn(Opcodes.RETURN);
        m.visitMaxs(0, 0);
        m.visitEnd();
        ClassHandle.create(w.toByteArray(), null, null, false, true); // resolved when first loaded
        // The -schema option and its value are taken by the java command, not passed on, so the
        // second run prints [c].
        String out = sh("java hello.Hello a b\njava hello.Hello -schema APPUSER c\njava hello.None\n");
        assertTrue(out.contains("$ [a, b]\n$ [c]\n$ error in invocation hello.None : java.lang.ClassNotFoundException"), out);
    }
}
