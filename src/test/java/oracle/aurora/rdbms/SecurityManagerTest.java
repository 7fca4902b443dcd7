/*
 * Checks the installed SecurityManagerImpl against classes stored in schema STORE_OTHER. reader
 * uses ASM to build a class whose static read opens a file and returns its first byte. stored
 * saves that class under STORE_OTHER, lets the current schema execute it and resolves it. A read
 * is refused until the policy table grants STORE_OTHER that file, and a class in a system package
 * loads only for a user holding JAVASYSPRIV. After each test the transaction is rolled back and
 * the policy table is refreshed.
 */
package oracle.aurora.rdbms;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.AccessControlException;

import oracle.aurora.rdbms.security.PolicyTableManager;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/** The security manager the session installs, over stored classes of STORE_OTHER (no JAVASYSPRIV). */
class SecurityManagerTest {
    /** A class file of name whose static read(String) returns the first byte of that file. */
    static byte[] reader(String name) {
        // COMPUTE_MAXS makes ASM compute the stack and local sizes itself, so the arguments given
        // to visitMaxs are ignored.
        ClassWriter w = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        w.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC, name, null, "java/lang/Object", null);
        MethodVisitor m = w.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC, "read", "(Ljava/lang/String;)I", null, null);
        m.visitCode();
        // The body is new FileInputStream(path).read() returned as an int. Opening the stream is
        // where the read permission is checked.
        m.visitTypeInsn(Opcodes.NEW, "java/io/FileInputStream");
        m.visitInsn(Opcodes.DUP);
        m.visitVarInsn(Opcodes.ALOAD, 0);
        m.visitMethodInsn(Opcodes.INVOKESPECIAL, "java/io/FileInputStream", "<init>", "(Ljava/lang/String;)V", false);
        m.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/io/FileInputStream", "read", "()I", false);
        m.visitInsn(Opcodes.IRETURN);
        m.visitMaxs(0, 0);
        m.visitEnd();
        return w.toByteArray();
    }

    static ClassHandle stored(String name) throws Exception {
        // Execute rights let the current schema load the class, and resolve links it before it is
        // looked up.
        ClassHandle h = ClassHandle.create(reader(name), StoreJobsTest.otherSchema(), null, false, false);
        h.grantExecutePrivilege(Schema.currentSchema());
        h.resolve();
        return h;
    }

    @AfterEach
    void undo() throws Exception {
        SchemaRealmTest.rollback();
        PolicyTableManager.getTable().refresh();
    }

    @Test
    void aStoredClassReadsAFileOnlyOnceItsSchemaIsGranted(@TempDir Path dir) throws Exception {
        Schema.currentSchema();
        SecurityManagerImpl sm = assertInstanceOf(SecurityManagerImpl.class, System.getSecurityManager());
        assertSame(sm.getPolicyTable(), PolicyTableManager.getTable());
        String file = Files.writeString(dir.resolve("f"), "t").toString();
        stored("t/sec/Reader");
        Method read = DbmsJava.classForNameAndSchema("t.sec.Reader", "STORE_OTHER").getMethod("read", String.class);
        // Reflection wraps the AccessControlException thrown inside read.
        InvocationTargetException e = assertThrows(InvocationTargetException.class, () -> read.invoke(null, file));
        assertInstanceOf(AccessControlException.class, e.getCause());
        PolicyTableManager.grant("STORE_OTHER", "SYS:java.io.FilePermission", file, "read");
        // The file holds "t", so once the grant is in place read returns the character 't'.
        assertEquals((int) 't', read.invoke(null, file));
    }

    @Test
    void aSystemPackageClassIsDefinedOnlyForAUserWithJavaSysPriv() throws Exception {
        stored("oracle/aurora/t/Reader");
        // As STORE_OTHER, which lacks JAVASYSPRIV, defining oracle.aurora.t.Reader is refused;
        // back as the login user, the same class loads.
        int token = DbmsJava.pushEffectiveUser(StoreJobsTest.otherSchema().ownerNumber());
        try {
            assertThrows(SecurityException.class,
                         () -> DbmsJava.classForNameAndSchema("oracle.aurora.t.Reader", "STORE_OTHER"));
        } finally {
            DbmsJava.popEffectiveUser(token);
        }
        assertNotNull(DbmsJava.classForNameAndSchema("oracle.aurora.t.Reader", "STORE_OTHER"));
    }
}
