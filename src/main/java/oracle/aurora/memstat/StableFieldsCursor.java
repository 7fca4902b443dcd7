package oracle.aurora.memstat;

import java.lang.reflect.Field;

/**
 * A FieldsCursor over the values the fields held when the cursor was made, so that a replay gives
 * the values the walk saw.
 */
class StableFieldsCursor extends FieldsCursor {

    protected Object[] values;

    StableFieldsCursor(Object obj, Field[] fields) {
	super(obj, fields);
	values = new Object[fields.length];
	while (next())
	    values[idx] = super.get();
	reset();
    }

    public Object get() {
	assertValid();
	return values[idx];
    }
}
