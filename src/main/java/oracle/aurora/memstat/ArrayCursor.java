/*
 * A cursor over an object array that starts before the first element. next steps forward and
 * returns false at the end while staying on the last element, and get throws unless the cursor is
 * on an element.
 */
package oracle.aurora.memstat;

import java.util.NoSuchElementException;

import oracle.aurora.util.Cursor;

/**
 * Walks the elements of an object array; the index is the element's.
 */
class ArrayCursor implements Cursor {

    protected Object[] array;
    protected int idx;

    ArrayCursor(Object[] array) {
	this.array = array;
	idx = -1;
    }

    public boolean next() {
	if (idx+1 >= array.length)
	    return false;
	++idx;
	return true;
    }

    public Object get() {
	if (idx < 0 || idx >= array.length)
	    throw new NoSuchElementException();
	return array[idx];
    }

    public void reset() {
	idx = -1;
    }

    public int getIndex() {
	return idx;
    }
}
