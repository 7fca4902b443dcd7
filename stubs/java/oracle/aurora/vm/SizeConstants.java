/*
 * Stand-in for the VM's object layout constants: the size and alignment of an instance field of
 * each type code (0 boolean, 1 byte, 2 char, 3 short, 4 int, 5 long, 6 float, 7 double,
 * 8 reference) in the shared (4-byte references) and the transient (8-byte references) object
 * form, where the fields start after the object header, and the largest object, in bytes, that
 * the VM's quick field opcodes address.
 */
package oracle.aurora.vm;

public final class SizeConstants {
    private static final short[] SIZES = {1, 1, 2, 2, 4, 8, 4, 8};

    public static final int sharedObjectOffset = 8;
    public static final int transientObjectOffset = 16;
    public static final int maxContigSize = 255;

    private SizeConstants() {}

    public static short typeCodeSize(int typeCode, boolean shared) {
        return typeCode < SIZES.length ? SIZES[typeCode] : (short) (shared ? 4 : 8);
    }

    /** Fields are aligned on their size. */
    public static short typeCodeAlign(int typeCode, boolean shared) {
        return typeCodeSize(typeCode, shared);
    }
}
