/*
 * Compiles sources with the JDK's javac, reading them through a CompilerInterface and writing
 * results back through it. compile reads the text of each root and collects every identifier-like
 * word into a name set. It then runs javac with an empty class path and a FileManager that answers
 * class-path listings by asking the interface's finder for candidate classes. The candidates are
 * package prefix plus each name, widened by the class names found in the constant pools of classes
 * already found. Written classes and resources are buffered in Output objects and handed to
 * face.output on close, and diagnostics go to face.report.
 */
package oracle.aurora.jdkcompiler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticListener;
import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.StandardLocation;
import javax.tools.ToolProvider;

import oracle.aurora.compiler.CompilerInterface;
import oracle.aurora.compiler.ExternalEntity;
import oracle.aurora.compiler.FinderFactory;
import oracle.aurora.compiler.QName;
import oracle.aurora.util.classfile.Dig;
import oracle.aurora.util.classfile.Raw;

/**
 * The Java compiler in the server: compiles sources that the compiler interface serves, against
 * the classes it finds, and hands the classes and resources written to it. The platform's own
 * classes come from the running JDK.
 */
public class JdkDriver {
    /**
     * Matches every identifier-shaped word, keywords and words in comments or strings included.
     * These are only candidate class names, so extra words just cost lookups. A qualified name
     * such as a.b.C yields a, b and C separately.
     */
    private static final Pattern IDENTIFIER = Pattern.compile("[\\p{javaJavaIdentifierStart}][\\p{javaJavaIdentifierPart}]*");

    private final CompilerInterface face;
    private final String title;

    public JdkDriver(CompilerInterface face, String title)
    {
        this.face = face;
        this.title = title;
    }

    /**
     * Compiles the sources roots with the options opts: -g and -g:... go to the compiler,
     * -checkfilename=false lets a public class sit in a file of another name; the SQLJ options
     * (-sqlj.*) and -nolocator are the SQLJ layer's. True if the compile succeeded.
     */
    public boolean compile(String[] opts, ExternalEntity[] roots)
    {
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        if (javac == null) {
            face.report(title + ": no Java compiler in this VM", true);
            return false;
        }
        // -proc:none turns annotation processing off. Of the given opts, only -g, -g:... and
        // -checkfilename=false have an effect; all others are dropped. For example, {"-g",
        // "-sqlj.x", "-checkfilename=false"} gives options ["-proc:none", "-g"] with checkFileName
        // false.
        List<String> options = new ArrayList<String>(List.of("-proc:none"));
        boolean checkFileName = true;
        for (String opt : opts) {
            if (opt.equals("-g") || opt.startsWith("-g:")) {
                options.add(opt);
            }
            else if (opt.equals("-checkfilename=false")) {
                checkFileName = false;
            }
        }
        List<JavaFileObject> units = new ArrayList<JavaFileObject>();
        Set<String> names = new HashSet<String>();
        for (ExternalEntity root : roots) {
            try {
                StringBuilder text = new StringBuilder();
                Reader in = face.openSource(root);
                char[] buf = new char[4096];
                // Reader.read returns -1 at end of input and never 0 for a non-empty buffer, so
                // this loop ends exactly at end of input.
                for (int n; (n = in.read(buf)) > 0; ) {
                    text.append(buf, 0, n);
                }
                in.close();
                Matcher m = IDENTIFIER.matcher(text);
                while (m.find()) {
                    names.add(m.group());
                }
                // Identifiers from every root land in one shared set, so a name found in any
                // source is tried in every package that is listed.
                units.add(new Source(face.fileName(root), text.toString(), checkFileName));
            }
            catch (IOException ex) {
                face.report(face.fileName(root) + ": " + ex.getMessage(), true);
                // The first root that cannot be read ends the whole compile with false, before
                // javac runs.
                return false;
            }
        }
        // With no roots the finder is null, but the name set is then empty too, so list never
        // calls find on it.
        FinderFactory.Finder finder = face.finder(roots.length > 0 ? roots[0] : null);
        DiagnosticListener<JavaFileObject> listener = new DiagnosticListener<JavaFileObject>() {
            public void report(Diagnostic<? extends JavaFileObject> d) {
                // A diagnostic with no source file is reported under title. Only Kind.ERROR counts
                // as an error; warnings and notes are passed on as non-errors.
                String where = d.getSource() == null ? title
                    : d.getSource().getName() + ":" + d.getLineNumber();
                face.report(where + ": " + d.getMessage(null), d.getKind() == Diagnostic.Kind.ERROR);
            }
        };
        StandardJavaFileManager std = javac.getStandardFileManager(listener, null, null);
        try {
            // Emptying the class path keeps the standard manager from finding classes on the
            // host's class path. Class-path listings come from FileManager.list, while platform
            // classes still come from the running JDK.
            std.setLocation(StandardLocation.CLASS_PATH, List.of());
            FileManager fm = new FileManager(std, finder, names);
            // call returns true only if the compile finished without errors.
            return javac.getTask(null, fm, listener, options, null, units).call();
        }
        catch (IOException ex) {
            face.report(title + ": " + ex, true);
            return false;
        }
    }

    /** A source of the compile, by its file name. */
    private static class Source extends SimpleJavaFileObject {
        private final String text;
        private final boolean checkFileName;

        Source(String fileName, String text, boolean checkFileName)
        {
            super(URI.create("string:///" + fileName), Kind.SOURCE);
            this.text = text;
            this.checkFileName = checkFileName;
        }

        public CharSequence getCharContent(boolean ignoreErrors)
        {
            return text;
        }

        public boolean isNameCompatible(String simpleName, Kind kind)
        {
            // With the check on, SimpleJavaFileObject accepts only a URI path that ends in the
            // simple name plus .java. Thus public class Foo must come from a file named Foo.java,
            // while -checkfilename=false accepts any file name.
            return !checkFileName || super.isNameCompatible(simpleName, kind);
        }

        public String getName()
        {
            // Drops the leading slash of the URI path, so diagnostics show the interface's file
            // name, for example "pkg/Foo.java".
            return uri.getPath().substring(1);
        }
    }

    /** A class the finder found. */
    private static class Found extends SimpleJavaFileObject {
        final ExternalEntity entity;
        final String binaryName;

        Found(ExternalEntity entity, String slashName)
        {
            super(URI.create("entity:///" + slashName + ".class"), Kind.CLASS);
            this.entity = entity;
            // javac asks inferBinaryName for this dotted form; for example "a/b/C" gives "a.b.C".
            this.binaryName = slashName.replace('/', '.');
        }

        public InputStream openInputStream() throws IOException
        {
            return entity.getInputStream();
        }
    }

    /**
     * The file manager over the compiler interface. The classes of a package are those the
     * finder finds among the names in the sources and in the classes found before.
     */
    private class FileManager extends ForwardingJavaFileManager<StandardJavaFileManager> {
        private final FinderFactory.Finder finder;
        private final Set<String> names;
        /**
         * Caches listings per package name for the life of this manager, that is one compile, so
         * each package is searched only once.
         */
        private final Map<String, List<JavaFileObject>> packages = new HashMap<String, List<JavaFileObject>>();

        FileManager(StandardJavaFileManager std, FinderFactory.Finder finder, Set<String> names)
        {
            super(std);
            this.finder = finder;
            this.names = names;
        }

        public Iterable<JavaFileObject> list(Location location, String pkg, Set<JavaFileObject.Kind> kinds,
                                             boolean recurse) throws IOException
        {
            // Only class-path listings that ask for classes go to the finder; every other location
            // or kind goes to the standard manager.
            if (location != StandardLocation.CLASS_PATH || !kinds.contains(JavaFileObject.Kind.CLASS)) {
                return super.list(location, pkg, kinds, recurse);
            }
            List<JavaFileObject> found = packages.get(pkg);
            if (found == null) {
                found = new ArrayList<JavaFileObject>();
                packages.put(pkg, found);
                // java. and javax. packages get an empty cached listing here, because those
                // classes come from the JDK.
                if (!pkg.startsWith("java.") && !pkg.startsWith("javax.")) {
                    String prefix = pkg.length() == 0 ? "" : pkg.replace('.', '/') + "/";
                    Set<String> tried = new HashSet<String>();
                    // Works a stack of candidate names, and tried makes each name looked up at
                    // most once. For package a.b with names {Foo, String}, it looks up a/b/String
                    // and a/b/Foo. Each class found pushes the same-package names from its
                    // constant pool, so classes used only by found classes are reached too.
                    for (List<String> todo = new ArrayList<String>(names); !todo.isEmpty(); ) {
                        String name = todo.remove(todo.size() - 1);
                        if (!tried.add(name)) {
                            continue;
                        }
                        ExternalEntity e = finder.find(new QName(prefix + name));
                        if (e != null && e.isKind(ExternalEntity.CLASS)) {
                            found.add(new Found(e, prefix + name));
                            todo.addAll(classNamesIn(e, prefix));
                        }
                    }
                }
            }
            return found;
        }

        /** The simple names of the classes of package prefix that class e names. */
        private List<String> classNamesIn(ExternalEntity e, String prefix)
        {
            List<String> result = new ArrayList<String>();
            try (InputStream in = e.getInputStream()) {
                Dig.ConstantPool pool = new Dig(new Raw.Class(in)).getClazz().getConstants();
                // Constant pool indices start at 1 in the class file format. A null from getClass
                // is skipped, and only those results are kept.
                for (int i = 1; i < pool.size(); i++) {
                    String c = pool.getClass(i);
                    // Keeps only classes directly in the package. With prefix "a/b/", "a/b/Foo"
                    // gives "Foo" and "a/b/Foo$In" gives "Foo$In", but "a/b/c/Bar" is left out.
                    // With the empty prefix, any name without a slash is kept.
                    if (c != null && c.startsWith(prefix) && c.indexOf('/', prefix.length()) < 0) {
                        result.add(c.substring(prefix.length()));
                    }
                }
            }
            catch (Exception unreadable) {
                // the compiler reports the class file when it reads it
            }
            return result;
        }

        public String inferBinaryName(Location location, JavaFileObject file)
        {
            return file instanceof Found ? ((Found) file).binaryName : super.inferBinaryName(location, file);
        }

        public boolean isSameFile(FileObject a, FileObject b)
        {
            // When either side is one of this driver's file objects, they are compared with
            // equals, so the standard manager is only asked about objects of its own kind.
            return a instanceof SimpleJavaFileObject || b instanceof SimpleJavaFileObject
                ? a.equals(b) : super.isSameFile(a, b);
        }

        public boolean hasLocation(Location location)
        {
            // Reports a class output location even when none is configured, so that javac writes
            // classes, which getJavaFileForOutput turns into Output objects.
            return location == StandardLocation.CLASS_OUTPUT || super.hasLocation(location);
        }

        public JavaFileObject getJavaFileForOutput(Location location, String className, JavaFileObject.Kind kind,
                                                   FileObject sibling)
        {
            return new Output(className.replace('.', '/'), kind, ExternalEntity.CLASS);
        }

        public FileObject getFileForOutput(Location location, String pkg, String relativeName, FileObject sibling)
        {
            // For example, package "a.b" with "x.txt" gives resource "a/b/x.txt". Kind OTHER has
            // an empty extension, so the URI ends in x.txt.
            String name = pkg.length() == 0 ? relativeName : pkg.replace('.', '/') + "/" + relativeName;
            return new Output(name, JavaFileObject.Kind.OTHER, ExternalEntity.RESOURCE);
        }
    }

    /** What the compiler writes, handed to the compiler interface when closed. */
    private class Output extends SimpleJavaFileObject {
        private final String name;
        private final int entityKind;

        Output(String name, Kind kind, int entityKind)
        {
            super(URI.create("output:///" + name + kind.extension), kind);
            this.name = name;
            this.entityKind = entityKind;
        }

        public OutputStream openOutputStream()
        {
            // Bytes are held in memory until close; then the whole content goes to face.output
            // under the slash name with no extension.
            return new ByteArrayOutputStream() {
                public void close() throws IOException {
                    face.output(name, entityKind, toByteArray());
                }
            };
        }
    }
}
