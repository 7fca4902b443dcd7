/*
 * Exercises the database's Java object store from inside a session. It covers importing and
 * exporting objects chunk by chunk through DbmsJava, and creating, looking up, resolving and
 * dropping each kind of Handle. It also loads stored classes through their class loaders, with
 * schema and execute-privilege checks, and calls the VM plug-in behind EnvironmentSpecific.
 * classFile builds class files on the fly with ASM, so a class can depend on another that does or
 * does not exist. Three of the tests share otherSchema, which creates a second schema on first
 * use, and they write into the store under the t/store prefix.
 */
package oracle.aurora.rdbms;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Locale;

import oracle.aurora.rdbms.security.SchemaProtectionDomain;
import oracle.aurora.vm.ClassNotResolvedException;
import oracle.aurora.vm.EnvironmentSpecific;
import oracle.aurora.vm.HotLoader;
import oracle.jdbc.driver.OracleDriver;
import oracle.sql.CHAR;
import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

class StoreJobsTest {
    /** A class file of name whose static method make() returns "made" or, with uses, a new instance of uses. */
    static byte[] classFile(String name, String uses) {
        // COMPUTE_MAXS makes ASM work out each method's stack and local sizes itself, so the zeros
        // passed to visitMaxs below are ignored.
        ClassWriter w = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        // A Java 8 class file for a public class with Object as superclass and no interfaces; name
        // is in slashed form such as t/store/Good.
        w.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC, name, null, "java/lang/Object", null);
        MethodVisitor m = w.visitMethod(Opcodes.ACC_PUBLIC, "<init>", "()V", null, null);
        m.visitCode();
        // The constructor loads this and calls Object's constructor on it.
        m.visitVarInsn(Opcodes.ALOAD, 0);
        m.visitMethodInsn(Opcodes.INVOKESPECIAL, "java/lang/Object", "<init>", "()V", false);
        m.visitInsn(Opcodes.RETURN);
        m.visitMaxs(0, 0);
        m.visitEnd();
        m = w.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC, "make", "()Ljava/lang/Object;", null, null);
        m.visitCode();
        // Without uses, make pushes a string constant, and the class refers to no class but
        // Object. With uses, NEW, DUP and INVOKESPECIAL leave one new instance on the stack for
        // ARETURN, so the class refers to uses. That makes it resolve only when uses exists and
        // can be executed, as the tests check.
        if (uses == null) {
            m.visitLdcInsn("made");
        } else {
            m.visitTypeInsn(Opcodes.NEW, uses);
            m.visitInsn(Opcodes.DUP);
            m.visitMethodInsn(Opcodes.INVOKESPECIAL, uses, "<init>", "()V", false);
        }
        m.visitInsn(Opcodes.ARETURN);
        m.visitMaxs(0, 0);
        m.visitEnd();
        return w.toByteArray();
    }

    static CHAR chars(String s) throws Exception {
        // Wraps s in the database CHAR type that DbmsJava's import and export calls take for names
        // and text chunks.
        return new CHAR(s, null);
    }

    static Schema otherSchema() throws Exception {
        // The user is created only when the lookup finds none, so later calls in the same or
        // another test reuse STORE_OTHER. The creation is committed before the second lookup,
        // which returns the new schema.
        if (Schema.lookup("STORE_OTHER") == null) {
            java.sql.Connection c = new OracleDriver().defaultConnection();
            c.createStatement().execute("call SYS.KERNEL$CREATE_USER('STORE_OTHER', 'x')");
            c.commit();
        }
        return Schema.lookup("STORE_OTHER");
    }

    @Test
    void importThenExportGivesBackTheObjectAndMisusedTransfersGiveTheirStatus() throws Exception {
        byte[] bytes = classFile("t/store/Imported", null);
        byte[] md5 = MessageDigest.getInstance("MD5").digest(bytes);
        // The import sends two raw chunks, the MD5 digest and the class bytes, then two text
        // chunks, the slashed name and the resolver spec. Export gives them back in that same
        // order below.
        assertEquals(0, DbmsJava.startImport(chars("t/store/Imported"), 0, Handle.CLASS, 0, 2, bytes.length, 2));
        // A second startImport while one is open is answered with 3 and leaves the first import
        // going; its chunks and endImport still give 0.
        assertEquals(3, DbmsJava.startImport(chars("t/store/Other"), 0, Handle.CLASS, 0, 2, 1, 0));
        // 16 is the length of an MD5 digest in bytes.
        assertEquals(0, DbmsJava.importRawChunk(md5, 16));
        assertEquals(0, DbmsJava.importRawChunk(bytes, bytes.length));
        // 16 is the length of "t/store/Imported": 8 characters for "t/store/" and 8 for
        // "Imported".
        assertEquals(0, DbmsJava.importTextChunk(chars("t/store/Imported"), 16));
        // 27 is the length of the spec: "((" 2, "* STORE_OTHER" 13, ")(" 2, "* PUBLIC" 8 and "))"
        // 2.
        assertEquals(0, DbmsJava.importTextChunk(chars("((* STORE_OTHER)(* PUBLIC))"), 27));
        // Makes sure the schema named in the resolver spec exists by the time endImport runs.
        otherSchema();
        assertEquals(0, DbmsJava.endImport());
        // The class is found under its dotted name here; the synonym lookup below uses the slashed
        // form.
        assertNotNull(Handle.lookupClass("t.store.Imported"));

        // Each one-element array is an out parameter that startExport fills.
        int[] props = {0}, rawCount = {0}, rawBytes = {0}, textCount = {0}, textBytes = {0};
        Schema login = Schema.currentSchema();
        assertEquals(0, DbmsJava.startExport(chars("t/store/Imported"), login.name(), 0, Handle.CLASS,
                                             props, rawCount, rawBytes, textCount, textBytes));
        byte[][] raw = new byte[1][];
        CHAR[] text = new CHAR[1];
        int[] length = {0};
        assertEquals(0, DbmsJava.exportRawChunk(raw, length));
        assertArrayEquals(md5, raw[0]);
        assertEquals(0, DbmsJava.exportRawChunk(raw, length));
        assertArrayEquals(bytes, raw[0]);
        assertEquals(0, DbmsJava.exportTextChunk(text, length));
        assertEquals("t/store/Imported", text[0].toString());
        assertEquals(0, DbmsJava.exportTextChunk(text, length));
        assertEquals("((* STORE_OTHER)(* PUBLIC))", text[0].toString());
        assertEquals(0, DbmsJava.endExport());
        // resolver reads back the spec that the import stored with the class.
        assertEquals("((* STORE_OTHER)(* PUBLIC))", DbmsJava.resolver("t/store/Imported", login.name(), "CLASS").toString());

        // Too few chunks; a chunk shorter than announced; a wrong MD5; too few raw chunks.
        assertEquals(0, DbmsJava.startImport(chars("t/store/X"), 0, Handle.RESOURCE, 0, 2, 1, 1));
        // Each case below expects its own nonzero status. Some come from endImport, some from the
        // chunk call that is wrong, and the last from startImport itself.
        assertEquals(0, DbmsJava.importRawChunk(md5, 16));
        assertEquals(5, DbmsJava.endImport());
        assertEquals(0, DbmsJava.startImport(chars("t/store/X"), 0, Handle.RESOURCE, 0, 2, 3, 0));
        // A chunk that gives a 2-byte array but announces 3 bytes is answered with 7. A following
        // chunk of the right length gives 0, yet endImport still returns 7.
        assertEquals(7, DbmsJava.importRawChunk(new byte[2], 3));
        assertEquals(0, DbmsJava.importRawChunk(new byte[2], 2));
        assertEquals(7, DbmsJava.endImport());
        assertEquals(7, DbmsJava.startImport(chars("t/store/X"), 0, Handle.RESOURCE, 0, 1, 0, 0));
        assertEquals(6, DbmsJava.endImport());
    }

    @Test
    void objectsAreCreatedLookedUpReadResolvedAndDropped() throws Exception {
        Schema login = Schema.currentSchema();
        // Created under a dotted name and found under the slashed one.
        SourceHandle source = SourceHandle.create("class A {}", "t.store.A", null, null, false, true);
        assertSame(source, Handle.lookupSource("t/store/A"));
        assertEquals("class A {}", new String(source.source()));
        // 10 is the length of "class A {}", which fits in the one chunk read next.
        assertEquals(DbmsJava.initGetSourceChunks("t/store/A", login.name(), "SOURCE"), 10);
        assertEquals("class A {}", DbmsJava.getSourceChunk().toString());
        // Creating a source under a name already in use gives back the same handle with its text
        // replaced.
        assertSame(source, SourceHandle.create("class B {}", "t.store.A", null, null, false, true));
        assertEquals("class B {}", new String(source.source()));

        ClassHandle good = ClassHandle.create(classFile("t/store/Good", null), null, null, false, false);
        ClassHandle bad = ClassHandle.create(classFile("t/store/Bad", "t/store/Missing"), null, null, false, false);
        // A new class handle stays INVALID until resolve runs. Bad stays INVALID after resolve
        // because its make refers to t/store/Missing, which is never created.
        assertEquals(Handle.INVALID, good.status());
        assertEquals(Handle.VALID, good.resolve());
        assertEquals(Handle.INVALID, bad.resolve());
        // Object is the only class Good refers to: its constructor calls Object's constructor, and
        // make returns a string constant.
        assertArrayEquals(new String[] { "java/lang/Object" }, good.referencedClassNames());

        ResourceHandle resource = ResourceHandle.create("k=v", "t/store/r.properties", null, true);
        try (InputStream in = Handle.lookupResource("t/store/r.properties").inputStream()) {
            assertEquals("k=v", new String(in.readAllBytes()));
        }
        SynonymHandle synonym = SynonymHandle.create("t/store/Syn", null, "t/store/Good", null, true);
        // A lookup through the synonym lands on the handle of its target, Good.
        assertEquals(good.index(), Handle.lookupClass("t/store/Syn").index());
        assertEquals("t/store/Good", synonym.target());
        // Re-creating the synonym returns the same handle pointed at the new target, which may be
        // given as a String or a CHAR.
        assertSame(synonym, SynonymHandle.create("t/store/Syn", null, chars("t/store/Bad"), null, true));
        assertEquals("t/store/Bad", synonym.target());
        SharedDataHandle shared = SharedDataHandle.create("t/store/data", null, new int[] { 4, 2 }, true);
        assertArrayEquals(new int[] { 4, 2 }, (int[]) Handle.lookupSharedData("t/store/data").access());

        Schema other = otherSchema();
        assertFalse(good.hasExecutePrivilege(other));
        good.grantExecutePrivilege(other);
        assertTrue(good.hasExecutePrivilege(other));
        good.revokeExecutePrivilege(other);
        assertFalse(good.hasExecutePrivilege(other));

        // Good and bad are kept, but each of the other four handles reports NONEXISTENT once
        // dropped.
        for (Handle h : new Handle[] { source, resource, synonym, shared }) {
            h.drop();
            assertEquals(Handle.NONEXISTENT, h.status());
        }
        // Dropping an already dropped handle throws.
        assertThrows(ObjectDoesNotExistException.class, () -> resource.drop());
    }

    @Test
    void classesLoadFromTheStoreThroughTheirLoaderUnlessUnresolvedOrNotGranted() throws Exception {
        Schema other = otherSchema();
        String login = Schema.currentSchema().toString();
        // Theirs is owned by STORE_OTHER and resolves against that schema and PUBLIC. Revoking
        // execute from the login schema makes Theirs unusable from there until the grant further
        // down.
        ClassHandle theirs = ClassHandle.create(classFile("t/store/Theirs", null), other,
                                                new Resolver("((* STORE_OTHER)(* PUBLIC))"), false, false);
        theirs.revokeExecutePrivilege(Schema.currentSchema());
        ClassHandle bad = ClassHandle.create(classFile("t/store/Broken", "t/store/Missing"), null, null, false, false);
        ClassHandle mine = ClassHandle.create(classFile("t/store/Mine", "t/store/Theirs"), null,
                                              new Resolver("((* " + login + ")(* STORE_OTHER)(* PUBLIC))"), false, false);
        theirs.resolve();
        bad.resolve();
        // Loading Theirs from STORE_OTHER fails on the missing execute privilege. The next two
        // calls fail because Broken could not be resolved and because no class None exists.
        assertThrows(ExecutePermissionException.class,
                     () -> DbmsJava.classForNameAndSchema("t.store.Theirs", "STORE_OTHER"));
        assertThrows(ClassNotResolvedException.class, () -> DbmsJava.classForNameAndSchema("t.store.Broken", login));
        assertThrows(ClassNotFoundException.class, () -> DbmsJava.classForNameAndSchema("t.store.None", login));

        // Mine refers to Theirs, so it resolves only once the login schema holds execute on
        // Theirs.
        assertEquals(Handle.INVALID, mine.resolve());
        theirs.grantExecutePrivilege(Schema.currentSchema());
        assertEquals(Handle.VALID, mine.resolve());
        Class c = DbmsJava.classForNameAndSchema("t.store.Mine", login);
        assertInstanceOf(OracleClassLoader.class, c.getClassLoader());
        // assignedLoader gives back the loader that loaded the class.
        assertSame(c.getClassLoader(), OracleClassLoader.assignedLoader(c));
        Resolver mineResolver = new Resolver("((* " + login + ")(* STORE_OTHER)(* PUBLIC))");
        // A loader got from get for a resolver built anew with the same spec loads the very same
        // Class object.
        assertSame(c, OracleClassLoader.get(mineResolver, null, false, true, null).loadClass("t.store.Mine"));
        // make creates a Theirs, which is loaded from STORE_OTHER. Its protection domain names
        // that schema, and ClassHandle.lookup maps the Class back to the handle created above.
        Object made = c.getMethod("make").invoke(null);
        assertEquals("t.store.Theirs", made.getClass().getName());
        assertEquals(other, ((SchemaProtectionDomain) made.getClass().getProtectionDomain()).getSchema());
        assertSame(theirs, ClassHandle.lookup(made.getClass()));
        // JDK classes have handles too: String's belongs to the schema with owner number 0, and
        // the system-schema lookup returns the loaded String class itself.
        assertEquals(0, ClassHandle.lookup(String.class).schema().ownerNumber());
        assertSame(String.class, DbmsJava.classForNameInSystemSchema("java.lang.String"));
    }

    @Test
    void theVmPlugInServesLoaderDomainLocaleCachedLocaleDataAndHotLoading() throws Exception {
        // The plug-in lives in the private static field impl; emptying it makes the next
        // EnvironmentSpecific call load it again.
        java.lang.reflect.Field impl = EnvironmentSpecific.class.getDeclaredField("impl");
        impl.setAccessible(true);
        impl.set(null, null);                       // as in a new session: the plug-in is not loaded yet
        assertNotNull(EnvironmentSpecific.getCachedLocales());
        assertInstanceOf(OracleClassLoader.class, EnvironmentSpecific.getSystemClassLoader());
        assertEquals(Schema.publicSchema,
                     ((SchemaProtectionDomain) EnvironmentSpecific.defaultProtectionDomain()).getSchema());
        // The plug-in reports Locale.US as the default locale.
        assertEquals(Locale.US, EnvironmentSpecific.getDefaultLocale());
        // A value put in the cached-locale map is still there after saveAll for its locale, and
        // removeAll for it succeeds.
        EnvironmentSpecific.getCachedLocales().put(Locale.CANADA, "cached");
        assertTrue(oracle.aurora.vm.CachedLocaleData.saveAll(Locale.CANADA));
        assertEquals("cached", EnvironmentSpecific.getCachedLocales().get(Locale.CANADA));
        assertTrue(oracle.aurora.vm.CachedLocaleData.removeAll(Locale.CANADA));
        // HotLoader.save is expected to succeed for a class loaded in the session.
        assertTrue(HotLoader.save(StoreJobsTest.class));
    }
}
