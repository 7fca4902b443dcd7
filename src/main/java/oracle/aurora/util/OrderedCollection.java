package oracle.aurora.util;

import java.lang.reflect.Array;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * A collection that keeps its elements in the order they were appended.
 */
public class OrderedCollection
{
    private Vector elements;

    public OrderedCollection() {
	elements = new Vector();
    }

    public OrderedCollection(int capacity) {
	elements = new Vector(capacity);
    }

    /** A new collection holding the same elements as other, in the same order. */
    public OrderedCollection(OrderedCollection other) {
	elements = new Vector(other.elements);
    }

    public void append(Object obj) {
	elements.addElement(obj);
    }

    /** Takes the last element off and returns it. */
    public Object removeLast() {
	Object last = elements.lastElement();
	elements.removeElementAt(elements.size() - 1);
	return last;
    }

    public Object elementAt(int idx) {
	return elements.elementAt(idx);
    }

    public int getSize() {
	return elements.size();
    }

    /** The elements in an array of the given component type. */
    public Object[] getObjects(Class componentType) {
	Object[] result = (Object[]) Array.newInstance(componentType, elements.size());
	elements.copyInto(result);
	return result;
    }

    /** A cursor over the elements; its index is the element's position. */
    public Cursor enumerate() {
	return new Cursor() {
	    int idx = -1;

	    public boolean next() {
		if (idx+1 >= elements.size())
		    return false;
		++idx;
		return true;
	    }

	    public Object get() {
		if (idx < 0 || idx >= elements.size())
		    throw new NoSuchElementException();
		return elements.elementAt(idx);
	    }

	    public void reset() {
		idx = -1;
	    }

	    public int getIndex() {
		return idx;
	    }
	};
    }
}
