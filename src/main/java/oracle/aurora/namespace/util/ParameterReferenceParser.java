package oracle.aurora.namespace.util;

import com.sun.server.util.ExProperties;
import com.sun.server.util.REException;
import com.sun.server.util.StringMatcher;

import java.util.Vector;

import javax.naming.RefAddr;

/**
 * Parses and maintains status of a vector of reference addresses.
 * <p>
 * The current implentation assumes the addresses are processed in order
 * once, and only once.
 * <p>
 * There are group membership properties throughout.
 * <p>
 */

public class ParameterReferenceParser {

    Vector addrs;

    /**
     * This is the index of the last address consumed. At -1 none has been read, so the first
     * increment reads element 0.
     */
    int position = -1;
    /**
     * Addresses ahead of any group marker belong to the group named "", which is current from the
     * start.
     */
    String currentGroupName = "";

    /**
     * This address type marks the start of a group, and its content is the group name.
     */
    public static final String GROUP = "--group--";

    // Constucts a paramter reference parser for a vector of references
    // @param v of addresses

    public ParameterReferenceParser(Vector v) {
	addrs = v;
    }

    // Returns the byte[] value field of the next reference address being
    // parsed
    //
    public byte[] nextBytes(String groupName)
	throws EndOfGroup, ParameterFormatException
    {
	try {
	    // If the content is not a byte[], the address stays consumed when the format exception is
	    // thrown.
	    return (byte[])nextRefAddr(groupName).getContent();
	} catch (ClassCastException cce) {
	    throw new ParameterFormatException("Invalide address format, expected byte[] address type");
	}
    }

    // Returns the next bytes field when the reference address matches the
    // given String name.
    //
    public byte[] nextBytesMatching (String groupName, String lookFor)
	throws EndOfGroup, ParameterFormatException 
    {
	try {
	    return (byte[])nextRefAddrMatching(groupName, lookFor).getContent();
	} catch (ClassCastException cce) {
	    throw new ParameterFormatException("Invalide address format for "+lookFor+
					       " in group "+groupName+
					       "  expected byte[] address type");
	}
    }

    /**
     * Returns the next bytes field when the reference address matches the
     * given String name.
     * <p>
     * The matching is done as startsWith.
     */
    public byte[] nextBytesStartingWith(String groupName, String lookFor)
        throws EndOfGroup, ParameterFormatException 
    {
	try {
	    return (byte[])nextRefAddrStartingWith(groupName, lookFor).getContent();
	} catch (ClassCastException cce) {
	    throw new ParameterFormatException("Invalide address format for "+lookFor+
					       " in group "+groupName+
					       "  expected byte[] address type");
	}
    }

    // Returns the next selected reference address
    //
    public RefAddr nextRefAddr(String groupName) throws EndOfGroup {
	// Asking for a group other than the current one ends at once, without moving the position.
	if (!currentGroupName.equals(groupName)) {
	    throw new EndOfGroup();
	}
	position++;
	RefAddr addr=null;
	try {
	    addr = (RefAddr)addrs.elementAt(position);
	} catch (ArrayIndexOutOfBoundsException  aioobe) {
	    throw new EndOfGroup();
	}
	String type = addr.getType();
	// Every read stops at the next group marker, so reads in one group never run into the next.
	if (type.equals(GROUP)) {
	    position--;    // don't skip the group tag
	    throw new EndOfGroup();
	}
	return addr;
    }

    /**
     * Returns the next selected reference address when its name matches the
     * given String.
     * <p>
     * The verification is a simple case-sensitive String.equals().
     * On failure, the current position is not consumed.
     */
    public RefAddr nextRefAddrMatching(String groupName, String lookFor)
	throws EndOfGroup, ParameterFormatException 
    {
	if (!currentGroupName.equals(groupName)) {
	    throw new EndOfGroup();
	}
	position++;
	RefAddr addr=null;
	try {
	    addr = (RefAddr)addrs.elementAt(position);
	} catch (ArrayIndexOutOfBoundsException  aioobe) {
	    throw new EndOfGroup();
	}
	String type = addr.getType();
	if (type.equals(GROUP)) {
	    position--;    // don't skip the group tag
	    throw new EndOfGroup();
	}
	if (!type.equals(lookFor)) {
	    // Stepping back on a mismatch lets the caller retry the same address under another
	    // expected name.
	    position--;
	    throw new ParameterFormatException("Expecting property: "+lookFor+
					       " instead found: "+type);
	}
	return addr;
    }

    /**
     * Returns the next selected reference address when its name starts with the
     * given String.
     * <p>
     * The verification is a simple case-sensitive String.startsWith().
     * On failure, the current position is not consumed.
     */
    public RefAddr nextRefAddrStartingWith(String groupName, String lookFor)
	throws EndOfGroup, ParameterFormatException 
    {
	if (!currentGroupName.equals(groupName)) {
	    throw new EndOfGroup();
	}
	position++;
	RefAddr addr=null;
	try {
	    addr = (RefAddr)addrs.elementAt(position);
	} catch (ArrayIndexOutOfBoundsException  aioobe) {
	    throw new EndOfGroup();
	}
	String type = addr.getType();
	if (type.equals(GROUP)) {
	    position--;    // don't skip the group tag
	    throw new EndOfGroup();
	}
	// Any type with lookFor as a prefix is accepted, so "abc" accepts "abcdef".
	if (!type.startsWith(lookFor)) {
	    position--;
	    throw new ParameterFormatException("Expecting property: "+lookFor+
					       " instead found: "+type);
	}
	return addr;
    }

    /*
     * Returns the String value field of the next reference address being
     * parsed
     */
    public String nextString(String groupName)
	throws EndOfGroup, ParameterFormatException
    {
	try {
	    return (String)nextRefAddr(groupName).getContent();
	} catch (ClassCastException cce) {
	    throw new ParameterFormatException("Invalide address format, expected string address type");
	}
    }

    /**
     * Returns a StringMatcher populated with all strings in the group.
     * 
     * The matcher keys become the reference address types, and the values are the trimmed reference address values.
     */
    public StringMatcher nextStringMatcher(String groupName) throws ParameterFormatException {
	// This reads until the group ends. It yields an empty matcher when groupName is not the
	// current group.
	StringMatcher sm = new StringMatcher();
	RefAddr addr = null;
	try {
	    for(;;) {
		addr = nextRefAddr(groupName);
		// A content that is not a String aborts the whole matcher with a ParameterFormatException,
		// after the earlier entries were read.
		String content = ((String)addr.getContent()).trim();
		try {
		    sm.put(addr.getType(), content);
		} catch (REException ree) {
		    // entries that are not valid patterns are skipped
		}
	    }
	} catch (EndOfGroup eog) {
	    return sm;
	} catch (ClassCastException cce) {
	    throw new ParameterFormatException("Expected String address type: "+addr.getType());
	}
    }

    /*
     * Returns the String value field when the reference address matches 
     * the given String name.
     */
    public String nextStringMatching (String groupName, String lookFor)
	throws EndOfGroup, ParameterFormatException 
    {
	try {
	    return (String)nextRefAddrMatching(groupName, lookFor).getContent();
	} catch (ClassCastException cce) {
	    throw new ParameterFormatException("Invalide address format for "+lookFor+
					       " in group "+groupName+
					       "  expected string address type");
	}
    }

    /**
     * Returns the String value field when the reference address starts with 
     * the given String name.
     */
    public String nextStringStartingWith(String groupName, String lookFor)
        throws EndOfGroup, ParameterFormatException 
    {
	try {
	    return (String)nextRefAddrStartingWith(groupName, lookFor).getContent();
	} catch (ClassCastException cce) {
	    throw new ParameterFormatException("Invalide address format for "+lookFor+
					       " in group "+groupName+
					       "  expected string address type");
	}
    }

    /** Returns all types and values in a single Properties */
    public ExProperties properties(String groupName) {
	ExProperties props = new ExProperties();
	for(;;)
	    try {
		// Every address up to the next marker or the end of the vector is added. A wrong group
		// name returns empty properties.
		RefAddr addr = this.nextRefAddr(groupName);
		props.put(addr.getType(), addr.getContent());
	    } catch (EndOfGroup eog) 
		{ 
		    return props;
		}
    }

    /**
     * A partial of <code>properties</code>, where
     * properties beginning with a passed in prefix String are extracted.
     */
    public ExProperties propertiesStartingWith(String groupName, String prefix) {
	ExProperties props = new ExProperties();
	boolean more = true;
	while (more) {
	    try {
		// The loop stops at the first address that lacks the prefix, and that address stays unread
		// because the mismatch steps back.
		RefAddr addr = nextRefAddrStartingWith(groupName, prefix);
		props.put(addr.getType(), addr.getContent());
	    } catch (EndOfGroup eog) {
		more = false;
	    } catch (ParameterFormatException pfe) {
		more = false;
	    }
	}
	return props;
    }

    /**
     * If the group name matches the current group, do nothing.
     * Else, if it matches the next address member, consume the group marker.
     * Else return false.
     */
    public boolean startGroup(String groupName)
    {
	// The group is already open, so no marker is read.
	if (groupName.equals(currentGroupName)) 
	    return true;
	position++;
	RefAddr addr=null;
	try {
	    addr = (RefAddr) addrs.elementAt(position);
	} catch (ArrayIndexOutOfBoundsException aioobe) {
	    return false;
	}
	String type = addr.getType();
	if (type.equals(GROUP)) {                            // it's a group
	    // The marker content is cast to String to compare and store it.
	    if (groupName.equals((String)addr.getContent())) { // the right group
		currentGroupName = (String)addr.getContent();
		return true;
	    }
	}
	// A marker for another group, or an address of the current one, is left in place, so a
	// later startGroup or read can still take it.
	position--;    // not this group's marker
	return false;
    }
    
}
