package com.sun.server.util;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A pool of patterns, each mapped to a target, matched against strings.
 * A pattern is a literal ("/a/b"), a literal followed by '*' ("/a/*" is
 * "/a/" then anything), '*' followed by a literal ("*.html") or a lone '*'.
 * The '*' matches any text, including none.
 * <p>
 * matchNext hands out the matches of a string one by one, best first: the
 * longer the literal part, the better; an exact literal beats "lit*" of the
 * same literal, which beats "*lit"; '*' comes last.
 */
public class RegexpPool {
    /** Pattern to target. */
    private Hashtable patterns = new Hashtable();

    /** Number of matches matchNext has handed out since the last reset. */
    private int handedOut = 0;

    /**
     * Adds pattern with its target, replacing the target of an equal pattern.
     * @exception REException if the pattern has a '*' other than one at its
     * start or its end.
     */
    public void add(String pattern, Object target) throws REException {
	int star = pattern.indexOf('*');
	if (star != pattern.lastIndexOf('*')
		|| (star > 0 && star != pattern.length() - 1)) {
	    throw new REException("Unsupported pattern: " + pattern);
	}
	patterns.put(pattern, target);
    }

    /**
     * Removes the pattern; returns its target, or null if it was not in the pool.
     */
    public Object delete(String pattern) {
	return patterns.remove(pattern);
    }

    /**
     * Starts handing out matches from the best one again.
     */
    public void reset() {
	handedOut = 0;
    }

    /**
     * Returns the next best match of s since the last reset, or null when
     * there is none left. The match is the target itself, or for a
     * RegexpTarget what its found method makes of the text the '*' matched.
     */
    public Object matchNext(boolean ignoreCase, String s) {
	String[] matching = new String[patterns.size()];
	int n = 0;
	for (Enumeration e = patterns.keys(); e.hasMoreElements(); ) {
	    String p = (String) e.nextElement();
	    if (remainder(p, s, ignoreCase) != null) {
		matching[n++] = p;
	    }
	}
	if (handedOut >= n) {
	    return null;
	}
	Arrays.sort(matching, 0, n, new Comparator() {
	    public int compare(Object o1, Object o2) {
		String p1 = (String) o1;
		String p2 = (String) o2;
		int d = rank(p2) - rank(p1);
		return (d != 0) ? d : p1.compareTo(p2);
	    }
	});
	String best = matching[handedOut++];
	Object target = patterns.get(best);
	if (target instanceof RegexpTarget) {
	    return ((RegexpTarget) target).found(remainder(best, s, ignoreCase));
	}
	return target;
    }

    /**
     * Orders patterns: three points per literal character, plus 2 for a
     * literal, 1 for "lit*" and 0 for "*lit" and '*'.
     */
    private static int rank(String p) {
	if (p.startsWith("*")) {
	    return 3 * (p.length() - 1);
	}
	if (p.endsWith("*")) {
	    return 3 * (p.length() - 1) + 1;
	}
	return 3 * p.length() + 2;
    }

    /**
     * Returns the text the '*' of p matches in s ("" for a literal), or null
     * if p does not match s.
     */
    private static String remainder(String p, String s, boolean ignoreCase) {
	int len = s.length();
	if (p.startsWith("*")) {
	    int lit = p.length() - 1;
	    if (lit <= len && s.regionMatches(ignoreCase, len - lit, p, 1, lit)) {
		return s.substring(0, len - lit);
	    }
	}
	else if (p.endsWith("*")) {
	    int lit = p.length() - 1;
	    if (lit <= len && s.regionMatches(ignoreCase, 0, p, 0, lit)) {
		return s.substring(lit);
	    }
	}
	else if (p.length() == len && s.regionMatches(ignoreCase, 0, p, 0, len)) {
	    return "";
	}
	return null;
    }

    /**
     * Lists the patterns in the pool, e.g. "RegexpPool[*.html, /a/*]".
     */
    public String toString() {
	String[] all = new String[patterns.size()];
	int n = 0;
	for (Enumeration e = patterns.keys(); e.hasMoreElements(); ) {
	    all[n++] = (String) e.nextElement();
	}
	Arrays.sort(all);
	StringBuffer sb = new StringBuffer("RegexpPool[");
	for (int i = 0; i < n; i++) {
	    sb.append(i == 0 ? "" : ", ").append(all[i]);
	}
	return sb.append("]").toString();
    }
}
