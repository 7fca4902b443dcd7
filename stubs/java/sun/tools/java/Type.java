/*
 * Stand-in for the JDK's removed compiler type class (sun.tools.java.Type, gone with rmic in
 * JDK 15). A type is known by its signature (field or method descriptor, e.g. "I",
 * "Ljava/lang/String;", "(JD)V") and interned by it, so callers compare types with ==.
 */
package sun.tools.java;

import java.lang.constant.ClassDesc;
import java.lang.constant.MethodTypeDesc;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public final class Type {
    private static final ConcurrentHashMap<String, Type> types = new ConcurrentHashMap<>();

    public static final Type tBoolean = tType("Z");
    public static final Type tByte = tType("B");
    public static final Type tChar = tType("C");
    public static final Type tShort = tType("S");
    public static final Type tInt = tType("I");
    public static final Type tLong = tType("J");
    public static final Type tFloat = tType("F");
    public static final Type tDouble = tType("D");

    private final String signature;
    /** Method types only: the parameter types, then the return type. */
    private final Type[] argumentTypes;
    private final Type returnType;

    private Type(String signature) {
        this.signature = signature;
        if (signature.startsWith("(")) {
            MethodTypeDesc desc = MethodTypeDesc.ofDescriptor(signature);
            List<ClassDesc> params = desc.parameterList();
            argumentTypes = new Type[params.size()];
            for (int i = 0; i < argumentTypes.length; i++) {
                argumentTypes[i] = tType(params.get(i).descriptorString());
            }
            returnType = tType(desc.returnType().descriptorString());
        } else {
            ClassDesc.ofDescriptor(signature);    // throws IllegalArgumentException if malformed
            argumentTypes = null;
            returnType = null;
        }
    }

    /**
     * The type with this field or method descriptor.
     * @exception IllegalArgumentException if the descriptor is malformed
     */
    public static Type tType(String signature) {
        Type t = types.get(signature);
        if (t == null) {
            t = new Type(signature);
            Type old = types.putIfAbsent(signature, t);
            if (old != null) {
                t = old;
            }
        }
        return t;
    }

    /** The class type named, in dotted or slashed form: java.lang.String or java/lang/String. */
    public static Type tClass(Identifier className) {
        return tType("L" + className.toString().replace('.', '/') + ";");
    }

    public String getTypeSignature() {
        return signature;
    }

    /** The parameter types of a method type. */
    public Type[] getArgumentTypes() {
        return argumentTypes.clone();
    }

    /** Source form: "int", "java.lang.String[]", "void (long, double)". */
    public String toString() {
        if (returnType != null) {
            StringBuilder sb = new StringBuilder(returnType.toString()).append(" (");
            for (int i = 0; i < argumentTypes.length; i++) {
                sb.append(i == 0 ? "" : ", ").append(argumentTypes[i]);
            }
            return sb.append(")").toString();
        }
        switch (signature.charAt(0)) {
            case 'Z': return "boolean";
            case 'B': return "byte";
            case 'C': return "char";
            case 'S': return "short";
            case 'I': return "int";
            case 'J': return "long";
            case 'F': return "float";
            case 'D': return "double";
            case 'V': return "void";
            case '[': return tType(signature.substring(1)) + "[]";
            default: return signature.substring(1, signature.length() - 1).replace('/', '.');
        }
    }
}
