package oracle.aurora.util;

/**
 * Walks the elements of a collection one at a time. A cursor starts before its first element,
 * so next() must succeed before get(); reset() puts it back there.
 */
public interface Cursor
{
    /** Steps to the next element; false (and no move) when there is none. */
    boolean next();

    /** The current element. */
    Object get();

    /** Goes back to before the first element. */
    void reset();

    /** Position of the current element, -1 before the first. */
    int getIndex();
}
