package com.sun.server.util;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import oracle.aurora.namespace.util.ParameterReferenceParser;

/**
 * <b>THIS CLASS IS INTERNAL.  CLIENTS SHOULD NOT USE IT DIRECTLY.</b>
 *
 * Maps path patterns to target objects and selects, from a possibly
 * large list of these patterns (held in a RegexpPool), the match for
 * a given path.
 */
public class StringMatcher implements Cloneable {
    /* Should case be ignored during regular expression matches? */
    private boolean ignoreCase = false;

    /* Table of object exact targets, for exact matches. */
    private Hashtable table = new Hashtable();

    /* Pool of object patterns, for regexp and partial matches. */
    private RegexpPool rules = new RegexpPool();

    /* Table of object variable targets, holds values as well */
    private Hashtable variableTable = new Hashtable(5);

    /**
     * Construct an empty table.
     */
    public StringMatcher() {
    }

    /**
     * Load the exproperties stored in props into the StringMatcher.
     */
    public StringMatcher(ExProperties props) throws IOException {
	// load clears any existing rules and exact entries first.
	load(props);
    }

    /**
     * Load the exproperties stored in the stream into the StringMatcher.
     */
    public StringMatcher(InputStream in) throws IOException {
	load(in);
    }

    /**
     * Load the exproperties stored where 'filename' names into
     * the StringMatcher.
     */
    public StringMatcher(String file) throws IOException {
	load(file);
    }

    /**
     * Load the configuration information from the ParameterReferenceParser
     * <code>parser</code>.
     */
    public StringMatcher(ParameterReferenceParser parser) {
	load(parser);
    }

    /**
     * Set whether or not case-sensitive matching is used.
     * @param caseSensitive true if case-sensitive matching is used
     */
    public StringMatcher(boolean caseSensitive) {
	this.ignoreCase = !caseSensitive;
    }

    /**
     * Add an environment variable to map to a value. This mapping is public
     * and can be seen by the routine expandVariables.
     * @param variable The variable to map.
     * @param value The value of the variable.
     */
    public void addVariable(String variable, String value) {
	variableTable.put(variable, value);
    }

    /**
     * Clear the table
     */
    public void clear() {
	// Variables are kept, so they survive a reload.
	rules = new RegexpPool();
	table.clear();
    }

    /**
     * Clone the Map.
     */
    public Object clone() throws CloneNotSupportedException {
	// The copy is shallow. It shares table, rules and variableTable with the original, so a put on
	// either changes both.
	return super.clone();
    }

    /**
     * Expand the variables in the string and return a new string with the
     * replacement values in place.
     *
     * @param	path String to have variables expanded
     * @return	String with $xxx expressions expanded
     */
    String expandVariables(String path) {

	// Variables used in this routine.
	String value = null;
	String vname = null;
	StringBuffer sbuf;

	// General variables for routine.
	int current;
	int len;
	int vstart;
	int vend;

	// A null path, an empty variable table, an empty path and a path with no '$' are all returned
	// unchanged.
	if (path == null) {
	    return path;
	}

	if (variableTable.isEmpty()) {
	    return path;
	}

	len = path.length();

	if (len == 0) {
	    return path;
	}

	if (path.indexOf('$') == -1) {
	    return path;
	}

	// This is only an initial capacity; the buffer grows if values are long.
	sbuf = new StringBuffer(2 * len);

	current = 0;
	vstart = 0;
	vend = 0;

	// Each pass sets current to vend, which lies past vstart and so past current, so the loop
	// always ends.
	for (;;) {
	    if (current >= len) {
		break;
	    }

	    if ((vstart = path.indexOf('$', current)) == -1) {
		sbuf.append(path.substring(current, len));
		break;
	    }

	    // Find the end of the variable name: the first of the
	    // delimiters '/', '\\', ' ', ':', ';' or '$' that occurs,
	    // otherwise the end of the string.
	    if (((vend = path.indexOf('/', vstart + 1)) == -1)
		    && ((vend = path.indexOf('\\', vstart + 1)) == -1)
		    && ((vend = path.indexOf(' ', vstart + 1)) == -1)
		    && ((vend = path.indexOf(':', vstart + 1)) == -1)
		    && ((vend = path.indexOf(';', vstart + 1)) == -1)
		    && ((vend = path.indexOf('$', vstart + 1)) == -1)) {
		vend = len;
	    }

	    // Got the Variable Name. Now expand it.
	    vname = path.substring(vstart, vend);
	    // The name keeps its leading '$', so variables must be added with it. With "$HOME" mapped
	    // to "/u", "$HOME/docs" becomes "/u/docs". The delimiters are tried in the order listed,
	    // and the first kind found anywhere later wins, so "$A:$B/x" yields the name "$A:$B".
	    value = (String) variableTable.get(vname);

	    // Append the text before the variable
	    sbuf.append(path.substring(current, vstart));

	    // Append the value, or the name itself if it is unknown.
	    if (value == null) {
		// An unknown name is copied through with its '$'.
		sbuf.append(vname);
	    }
	    else {
		sbuf.append(value);
	    }

	    // vend is where we can start from again
	    current = vend;

	}

	return sbuf.toString();
    }

    /**
     * Get the match for the url path
     */
    public String get(String path) {
	// Keys are normalized, so "/a//b/" finds the entry for "/a/b", and every "/~" path looks up
	// "/~".
	return (String) table.get(normalize(path));
    }

    /**
     * Get the case sensitivity
     */
    public boolean isCaseSensitive() {
	return !ignoreCase;
    }

    private static boolean isProxy(String req) {

	// A string ending in "://" is left unnormalized, which keeps its "//" and its trailing '/'.
	if (req.endsWith("://")) {
	    return true;
	}

	return false;
    }

    /**
     * Load the particular exproperties into the Map.
     */
    public void load(ExProperties props) {
	// Clear the RegexpPool
	clear();

	// Add them back and skip the entries that are null.
	for (Enumeration e = props.keys(); e.hasMoreElements(); ) {
	    String path = (String) e.nextElement();
	    String target = (String) props.get(path);

	    if (target != null) {
		// Null values are skipped and values are trimmed. Entries whose pattern the pool rejects
		// are dropped without notice.
		try {
		    /* Add it into the hashtable */
		    this.put(path, target.trim());
		}
		catch (REException ex) {
		    // Bad entries are skipped
		}
	    }
	}
    }

    /**
     * Load the particular exproperties stored in stream into the Map.
     */
    public void load(InputStream in) throws IOException {
	ExProperties props = new ExProperties();
	props.load(in);
	load(props);
    }

    /**
     * Load the particular properties file into the Map.
     */
    public void load(String file) throws IOException {
	InputStream in = new BufferedInputStream(new FileInputStream(file));
	try {
	    load(in);
	}
	finally {
	    in.close();
	}
    }

    /**
     * Load the configuration information from the ParameterReferenceParser into
     * this StringMatcher.  This method currently does nothing, and should be
     * overriden by subclasses.
     *
     * @param parser The ParameterReferenceParser from which to load the
     *		     configuration information.
     */
    public void load(ParameterReferenceParser parser) {
	// Nothing in this StringMatcher can currently be configured from a
	// ParameterReferenceParser.  This method should be overriden by
	// subclasses.
    }

    /**
     * Find the target based on the closest match found.
     * Paths starting with "/~" have the user name substituted for the
     * "$user" placeholder of the target.
     */
    public StringMatchResult match(String path) {
	// Reset the enumeration
	rules.reset();
	// The URI is like "/~bravo/docs/example/"
	StringBuffer sb = null;
	// Paths under "/~" take the first pool match as it is, without the segment-boundary check that
	// matchPath applies.
	String user = null;
	String restReq = null;
	// See if it starts with "/~"
	if (!path.startsWith("/~")) {
	    // Nope, just do the normal matching
	    return matchPath(path);
	}
	// Get the matched tree node
	StringMatchResult ro =
		(StringMatchResult) rules.matchNext(ignoreCase, path);
	// Nothing matching
	if (ro == null) {
	    return null;
	}
	// Extract the user
	// "/~bravo/docs/example/" -> 1
	int tilde = path.indexOf("~");

	// "/~bravo/docs/example/" -> 21
	int len = path.length();

	// restReq = path.substring(tilde+1, len) -> bravo/docs/example/
	restReq = path.substring(tilde + 1, len);

	// "bravo/docs/example/" -> 5
	int slash = restReq.indexOf("/");

	// "/~bravo/docs/" gives user "bravo" and restReq "/docs/". "/~bravo" makes the whole remainder
	// the user, and nothing is appended after the target.
	if (slash != -1) {
	    // user = "bravo"
	    user = restReq.substring(0, slash);

	    // restReq = "/docs/example/";
	    restReq = restReq.substring(slash, restReq.length());
	}
	else {
	    // No slash: the whole remainder is the user
	    user = restReq.substring(0, restReq.length());
	    restReq = null;
	}
	// Set the string buffer with the target
	// "some/path/$user/dir"
	sb = new StringBuffer();

	// Targets reached through "/~" paths must be Strings, or this cast fails.
	String target = (String) ro.getTarget();
	int dollar = target.indexOf("$");

	// Only the first '$' is replaced, and the five characters from it are dropped.
	// "some/path/$user/dir" with user "bravo" and restReq "/x" becomes "some/path/bravo/dir/x". A
	// target with fewer than five characters from the '$' on makes substring throw.
	if (dollar != -1) {
	    // prefix = "some/path/"
	    String prefix = target.substring(0, dollar);

	    // rest = "/dir" (skips the 5 characters of "$user")
	    String rest = target.substring(dollar + 5, target.length());

	    // Put the target back together
	    sb.append(prefix);

	    if (user != null) {
		sb.append(user);
	    }

	    sb.append(rest);

	    if (restReq != null) {
		sb.append(restReq);
	    }

	    ro.target = sb.toString();

	    // Clear the rest
	    ro.rest = null;
	}

	// Return the matching
	return ro;
    }

    private StringMatchResult matchPath(String path) {
	rules.reset();

	StringMatchResult ro;

	while (true) {
	    ro = (StringMatchResult) rules.matchNext(ignoreCase, path);

	    if (ro == null) {
		return null;
	    }

	    // "/" is accepted without further checks, since a root pattern leaves a rest that does not
	    // start with '/'.
	    if (ro.getMatchedPath().equals("/")) {
		return ro;
	    }

	    String rest = ro.rest;

	    // Only matches that end on a segment boundary are accepted. "/doc" (stored as "/doc*")
	    // against "/docs/a" leaves rest "s/a" and is skipped, while "/doc/a" leaves "/a" and is
	    // accepted.
	    if ((rest.length() == 0) || (rest.charAt(0) == '/')) {
		return ro;
	    }
	    // otherwise try the next match
	}
    }

    /**
     * Normalize.
     * Collapses "//" to "/" and removes a trailing "/".
     */
    private static String normalize(String path) {

	// All "/~..." paths share the single key "/~".
	if (path.startsWith("/~")) {
	    return "/~";
	}

	if (isProxy(path)) {
	    return path;
	}

	int len = path.length();

	// An empty path stays empty, and put then throws on charAt(0).
	if (len == 0) {
	    return path;
	}

	char buf[] = new char[len];

	path.getChars(0, len, buf, 0);

	char c = buf[0];
	int srcPos = 1;
	int dstPos = 1;

	// c holds the last character read, and a '/' is dropped while c is '/', so runs of any length
	// collapse. "/a//b/" becomes "/a/b/" here and "/a/b" after the step below.
	while (srcPos < len) {
	    if (c == '/') {
		c = buf[srcPos++];

		if (c != '/') {
		    buf[dstPos++] = c;
		}
	    }
	    else {
		c = buf[srcPos++];
		buf[dstPos++] = c;
	    }
	}

	// A lone "/" is kept as it is, so "///" becomes "/".
	if (dstPos > 1) {

	    if (buf[dstPos - 1] == '/') {
		dstPos -= 1;
	    }
	}

	return new String(buf, 0, dstPos);
    }

    /**
     * Obtain the paths
     */
    public Enumeration paths() {
	return table.keys();
    }

    /**
     * Put a match into the Map.
     */
    public Object put(String path, Object target) throws REException {
	path = normalize(path);

	// Add a star to change partial matching to a pattern.
	if (path.charAt(0) != '*') {
	    // The added '*' makes the mapping also match longer paths by prefix. Paths starting with
	    // '*' are already patterns. The table keeps the key without the '*'.
	    rules.add(path + "*", new StringMatchNode(path, target));
	}
	else {
	    rules.add(path, new StringMatchNode(path, target));
	}

	// The pool entry is added first, so an REException leaves the table unchanged. Returns the
	// previous target.
	return table.put(path, target);
    }

    /**
     * Remove a match from the Map.
     */
    public String remove(String path) {
	path = normalize(path);

	// The pool holds the pattern as put stored it: with a star added
	// unless the path starts with one.
	rules.delete((path.charAt(0) != '*') ? path + "*" : path);

	return (String) table.remove(path);
    }

    /**
     * Set the case sensitivity
     * @param caseSensitive true if case-sensitive matching is used
     */
    public void setCaseSensitive(boolean caseSensitive) {
	this.ignoreCase = !caseSensitive;
    }

    /**
     * Provides the number of elements in this hashtable
     */
    public int size() {
	// Counts exact entries only, not variables.
	return table.size();
    }

    /**
     * Returns the string form of the pattern pool.
     * @return	String describing the patterns
     */
     public String toString() {
	return rules.toString();
    }
}
