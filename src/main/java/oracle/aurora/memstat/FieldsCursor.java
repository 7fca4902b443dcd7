/*
 * Walks the fields of one object as a cursor. idx starts before the first field, next moves it
 * forward, and get and getField read the field at idx. Values come through JRIExtensions when it
 * can load, otherwise through reflection. getClassFields builds a field list from a class's
 * declared static fields of non-primitive type.
 */
package oracle.aurora.memstat;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.NoSuchElementException;

import oracle.aurora.util.Cursor;
import oracle.aurora.util.JRIExtensions;
import oracle.aurora.util.OrderedCollection;

class FieldsCursor implements Cursor {

    protected Object obj;
    protected Field[] fields;
    protected int idx;

    protected FieldsCursor() {}

    protected FieldsCursor(Object obj, Field[] fields) {
	this.obj = obj;
	this.fields = fields;
	idx = -1;
    }

    /**
     * Guards get and getField, so next must have returned true before either is called.
     */
    protected void assertValid() {
	if (idx < 0 || idx >= fields.length) {
	    throw new NoSuchElementException();
	}
    }

    public Object get() {
	assertValid();
	if (JRIExtensions.canLoad()) {
	    return JRIExtensions.getField(obj, fields[idx]);
	} else {
	    try {
		return fields[idx].get(obj);
	    } catch (IllegalAccessException e) {
		throw new RuntimeException("Illegal field: "+fields[idx].getName());
	    }
	}
    }
	
    protected static Field[] getClassFields(Class cls) {
	Field[] flds = cls.getDeclaredFields();
	OrderedCollection foc = new OrderedCollection(flds.length);
	for (int i = 0; i < flds.length; i++) {
	    Field fld = flds[i];
	    if (Modifier.isStatic(fld.getModifiers()) &&
		!fld.getType().isPrimitive()) {
		foc.append(fld);
	    }
	}
	return (Field[])foc.getObjects(Field.class);
    }

    public Field getField() {
	assertValid();
	return fields[idx];
    }

    public int getIndex() {
	return idx;
    }

    public Object getObject() {
	return obj;
    }

    public boolean next() {
	// Stops at the last field without moving. With three fields, next returns true three times
	// (idx 0, 1, 2) and then false with idx left at 2.
	if (idx+1 >= fields.length) {
	    return false;
	} else {
	    ++idx;
	    return true;
	}
    }

    public void reset() {
	idx = -1;
    }

}
