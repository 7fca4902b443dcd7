package oracle.aurora.memstat;

/**
 * An ArrayCursor over a copy of the array taken when the cursor is made, so that a replay gives
 * the elements the walk saw.
 */
class StableArrayCursor extends ArrayCursor {

    StableArrayCursor(Object[] array) {
	super(array.clone());
    }
}
