/*
 * Stands in for the database kernel's binding of the project's native methods. Started by
 * -javaagent (src/build/jvm.args), it rewrites at class load each native method of a class of the
 * application class loader into a call of the static method of the same name in the class
 * <Class>Natives of the same package: same parameters, with the declaring class first for an
 * instance method, and the same return type. A native without such a method (static, not private)
 * stays native and throws UnsatisfiedLinkError, as with a missing kernel. It also keeps the VM's
 * Instrumentation for the stand-in of the VM's introspection (oracle.aurora.util.JRIExtensions).
 */
package standin.agent;

import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

public final class NativeBinder implements ClassFileTransformer {

  private static ClassLoader applicationLoader;
  private static Instrumentation instrumentation;

  public static void premain(String args, Instrumentation inst) {
    applicationLoader = ClassLoader.getSystemClassLoader();
    instrumentation = inst;
    inst.addTransformer(new NativeBinder());
  }

  /** The VM's instrumentation, for the VM introspection stand-ins; null without the agent. */
  public static Instrumentation instrumentation() {
    return instrumentation;
  }

  public byte[] transform(ClassLoader loader, String className, Class<?> redefined,
                          ProtectionDomain domain, byte[] bytes) {
    // The agent's own classes and ASM load while a transformation runs: leave them alone.
    if (loader != applicationLoader || className == null
        || className.startsWith("standin/agent/") || className.startsWith("org/objectweb/asm/"))
      return null;
    try {
      return bind(loader, className, bytes);
    } catch (Throwable t) {
      // The JVM drops a transformer's exception silently; the class then loads unchanged.
      System.err.println("NativeBinder: " + className + " left unchanged: " + t);
      return null;
    }
  }

  private static byte[] bind(ClassLoader loader, String className, byte[] bytes)
      throws IOException {
    ClassReader reader = new ClassReader(bytes);
    List<String[]> natives = new ArrayList<>();
    reader.accept(new ClassVisitor(Opcodes.ASM9) {
      public MethodVisitor visitMethod(int access, String name, String desc, String signature,
                                       String[] exceptions) {
        if ((access & Opcodes.ACC_NATIVE) != 0)
          natives.add(new String[] { name, bindingDescriptor(className, access, desc) });
        return null;
      }
    }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
    if (natives.isEmpty())
      return null;

    String standIn = className + "Natives";
    Set<String> offered = staticMethods(loader, standIn);
    Set<String> bound = new HashSet<>();
    for (String[] n : natives)
      if (offered.contains(n[0] + n[1]))
        bound.add(n[0] + n[1]);
    if (bound.isEmpty())
      return null;

    ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
    reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
      public MethodVisitor visitMethod(int access, String name, String desc, String signature,
                                       String[] exceptions) {
        String target = bindingDescriptor(className, access, desc);
        if ((access & Opcodes.ACC_NATIVE) == 0 || !bound.contains(name + target))
          return super.visitMethod(access, name, desc, signature, exceptions);
        MethodVisitor mv = super.visitMethod(access & ~Opcodes.ACC_NATIVE, name, desc,
                                             signature, exceptions);
        return new MethodVisitor(Opcodes.ASM9, mv) {
          // A native has no code: its body is written after its annotations, at its end.
          public void visitEnd() {
            mv.visitCode();
            int slot = 0;
            for (Type t : Type.getArgumentTypes(target)) {
              mv.visitVarInsn(t.getOpcode(Opcodes.ILOAD), slot);
              slot += t.getSize();
            }
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, standIn, name, target, false);
            mv.visitInsn(Type.getReturnType(target).getOpcode(Opcodes.IRETURN));
            mv.visitMaxs(0, 0);
            super.visitEnd();
          }
        };
      }
    }, 0);
    return writer.toByteArray();
  }

  /** The descriptor of the stand-in method: an instance method's owner comes first. */
  private static String bindingDescriptor(String className, int access, String desc) {
    if ((access & Opcodes.ACC_STATIC) != 0)
      return desc;
    return "(L" + className + ";" + desc.substring(1);
  }

  /**
   * Name plus descriptor of each static, non-private method of the stand-in class, read from its
   * class file through the defining loader, so that the class is neither loaded nor initialized.
   * None when the class does not exist.
   */
  private static Set<String> staticMethods(ClassLoader loader, String standIn)
      throws IOException {
    Set<String> methods = new HashSet<>();
    try (InputStream in = loader.getResourceAsStream(standIn + ".class")) {
      if (in == null)
        return methods;
      new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9) {
        public MethodVisitor visitMethod(int access, String name, String desc, String signature,
                                         String[] exceptions) {
          if ((access & Opcodes.ACC_STATIC) != 0 && (access & Opcodes.ACC_PRIVATE) == 0)
            methods.add(name + desc);
          return null;
        }
      }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
    }
    return methods;
  }
}
