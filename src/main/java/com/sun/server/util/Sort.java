package com.sun.server.util;

/**
 * The Sort class provides utilities to allow sorting of objects.  Classes
 * which are sortable are those which implement the <code>Sortable</code>
 * interface or one of the following base java.lang.* classes: String,
 * Integer (int), Long (long), Double (double), Float (float), or
 * Character (char).  When an array is sorted, `like-objects' must
 * be used.  When attempting to sort like objects of different types,
 * <b>unpredictable results will occur</b>.
 */
public class Sort {
    /**
     * Provides a case sensitive compare type to compare String objects.
     */
    public final static int CASE_SENSITIVE = 0;

    /**
     * Provides a case insensitive compare type to compare String objects.
     */
    public final static int CASE_INSENSITIVE = 1;


    /**
     * Do not instantiate objects of type `Sort'; use static
     * methods to perform sorting operations.
     */
    private Sort () {}

    /**
     * Objects which are <code>Sortable</code>, <code>String</code>
     * or primitive wrappers can be compared by this internal method.
     * Objects of other or mixed types compare as equal.
     *
     * A caseType of "CASE_SENSITIVE" or "CASE_INSENSITIVE" can be specified
     * to allow case-sensitivity or insensitivity when making String comparisons.
     *
     * This internal method returns a negative value if the first argument
     * is less than the second, 0 if they are equal, and a positive value
     * if the first argument is greater than the second.
     *
     * @param	o1 first argument to compare
     * @param	o2 second argument to compare
     * @param	caseType comparison type (case sensitive or case insensitive)
     * @return	negative, 0, or positive depending on relative comparison
     */
    private static int compare(Object o1, Object o2, int caseType) {
	// Starting at 0 makes null, unlike or unsupported pairs compare as equal, since instanceof is
	// false for null.
	int comp = 0;

	// Strings
	if (o1 instanceof String && o2 instanceof String) {
	    if (caseType == CASE_SENSITIVE) {
		comp = ((String)o1).compareTo((String)o2);
	    }
	    else {
		// Any caseType other than CASE_SENSITIVE takes this path.
		comp = ((String)o1).toLowerCase().compareTo(
		    ((String)o2).toLowerCase());
	    }
	}

	// Base wrapper classes in java.lang.*
	else if (o1 instanceof Integer && o2 instanceof Integer) {
	    int i1 = ((Integer)o1).intValue();
	    int i2 = ((Integer)o2).intValue();
	    // Explicit comparisons are used rather than subtraction, which would overflow.
	    // Integer.MIN_VALUE - 1 wraps to a large positive value and would order the pair
	    // backwards.
	    comp = (i1 > i2) ? 1 : ((i1 < i2) ? -1 : 0);
	}
	else if (o1 instanceof Long && o2 instanceof Long) {
	    long l1 = ((Long)o1).longValue();
	    long l2 = ((Long)o2).longValue();
	    comp = (l1 > l2) ? 1 : (l1 < l2) ? -1 : 0;
	}
	else if (o1 instanceof Float && o2 instanceof Float) {
	    float f1 = ((Float)o1).floatValue();
	    float f2 = ((Float)o2).floatValue();
	    // NaN fails both tests, so here and for doubles below it compares equal to every value.
	    comp = (f1 > f2) ? 1 : (f1 < f2) ? -1 : 0;
	}
	else if (o1 instanceof Double && o2 instanceof Double) {
	    double d1 = ((Double)o1).doubleValue();
	    double d2 = ((Double)o2).doubleValue();
	    comp = (d1 > d2) ? 1 : (d1 < d2) ? -1 : 0;
	}
	else if (o1 instanceof Character && o2 instanceof Character) {
	    char c1 = ((Character)o1).charValue();
	    char c2 = ((Character)o2).charValue();
	    comp = (c1 > c2) ? 1 : (c1 < c2) ? -1 : 0;
	}

	// Sortable interface - compare
	else if (o1 instanceof Sortable && o2 instanceof Sortable) {
	    comp = ((Sortable)o1).compareTo(o2);
	}

	return comp;
    }

    /**
     * Uses a "Quick Sort" algorithm to sort a collection of objects.
     * The objects may be primitives or complex objects.  The collection of
     * objects must be "like" objects.  Mixing different types of objects
     * can cause <b>unpredictable results</b>.
     * @param	a array of objects to sort
     */
    public static void quickSort(Object[] a) {
	// An empty array gives r = -1, so nothing is done. A null array throws NullPointerException on
	// a.length.
	quickSort(a, 0, a.length-1, CASE_SENSITIVE);
    }

    /**
     * Uses a "Quick Sort" algorithm to sort a collection of objects.
     * The objects may be primitives or complex objects.  The collection of
     * objects must be "like" objects.  Mixing different types of objects
     * can cause <b>unpredictable results</b>.
     * @param	a array of objects to sort
     * @param	caseType comparison type (case sensitive or case insensitive)
     */
    public static void quickSort(Object[] a, int caseType) {
	quickSort(a, 0, a.length-1, caseType);
    }

    /**
     * Uses a "Quick Sort" algorithm to sort a collection of objects.
     * The objects may be primitives or complex objects.  The collection of
     * objects must be "like" objects.  Mixing different types of objects
     * can cause <b>unpredictable results</b>.
     * @param	a array of objects to sort
     * @param	size size of array to sort
     * @param	caseType comparison type (case sensitive or case insensitive)
     */
    public static void quickSort(Object[] a, int size, int caseType) {
	// Only the first size elements are sorted. A size of 0 or 1 does nothing.
	quickSort(a, 0, size-1, caseType);
    }

    // Recursive quick sort method
    private static void quickSort(Object[] a, int l, int r, int caseType) {
	if (r > l)
	{
	    // The last element of the range is the pivot.
	    Object v = a[r];
	    int i = l-1;
	    int j = r;
	    while (true)
	    {
		// The i scan stops at the pivot at index r at the latest, since the pivot never compares
		// less than itself.
		while (++i < a.length && compare(a[i], v, caseType) < 0)
		    ;
		while (--j >= 0 && compare(a[j], v, caseType) > 0)
		    ;
		// Once the scans cross, everything before i compares not greater than the pivot, and
		// everything after j compares not less.
		if (i >= j)
		    break;
		Object t = a[i];
		a[i] = a[j];
		a[j] = t;
	    }
	    // Moves the pivot to index i, its final place, which the recursive calls then leave out.
	    Object t = a[i];
	    a[i] = a[r];
	    a[r] = t;
	    quickSort(a, l, i-1, caseType);
	    quickSort(a, i+1, r, caseType);
	}
    }
}
