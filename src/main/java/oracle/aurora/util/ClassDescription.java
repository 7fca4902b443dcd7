package oracle.aurora.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Hashtable;

/**
 * The layout of a class's instances: their size and their reference fields, inherited ones
 * first, in slot order. Each class is described once and the description kept.
 */
public class ClassDescription
{
    protected static Hashtable descriptions = new Hashtable();

    /** Bytes of one instance: the object header and the instance fields, in 8-byte units. */
    public int instSize;
    /** The non-primitive instance fields; a field's index here is its slot index. */
    public Field[] nonPrimFields;

    protected ClassDescription(Class cls) {
	// An object's header is an array's without the array's length.
	int size = JRIExtensions.getObjectSize(new int[0]) - JRIExtensions.getFieldSize(int.class);
	OrderedCollection chain = new OrderedCollection();
	for (Class c = cls; c != null; c = c.getSuperclass())
	    chain.append(c);
	OrderedCollection refs = new OrderedCollection();
	for (int i = chain.getSize() - 1; i >= 0; i--) {
	    Field[] flds = declaredFields((Class) chain.elementAt(i));
	    for (int j = 0; j < flds.length; j++) {
		if (Modifier.isStatic(flds[j].getModifiers()))
		    continue;
		size += JRIExtensions.getFieldSize(flds[j].getType());
		if (!flds[j].getType().isPrimitive())
		    refs.append(flds[j]);
	    }
	}
	instSize = (size + 7) & ~7;
	nonPrimFields = (Field[]) refs.getObjects(Field.class);
    }

    public static synchronized ClassDescription describe(Class cls) {
	ClassDescription cd = (ClassDescription) descriptions.get(cls);
	if (cd == null) {
	    cd = new ClassDescription(cls);
	    descriptions.put(cls, cd);
	}
	return cd;
    }

    /** The static fields of cls that hold references. */
    public static Field[] getStaticNonPrimFields(Class cls) {
	Field[] flds = declaredFields(cls);
	OrderedCollection refs = new OrderedCollection(flds.length);
	for (int i = 0; i < flds.length; i++) {
	    if (Modifier.isStatic(flds[i].getModifiers()) && !flds[i].getType().isPrimitive())
		refs.append(flds[i]);
	}
	return (Field[]) refs.getObjects(Field.class);
    }

    /** The fields cls declares; none when a field's type cannot be loaded. */
    protected static Field[] declaredFields(Class cls) {
	try {
	    return cls.getDeclaredFields();
	} catch (LinkageError e) {
	    return new Field[0];
	}
    }
}
