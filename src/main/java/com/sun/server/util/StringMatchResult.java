package com.sun.server.util;

/**
 * Represents the result of looking up a mapping from a file name pattern
 * to an arbitrary object in a {@link StringMatcher}.
 * We encapsulate the path matched, the rest of the path to match against
 * and the target associated with the <em>matched</em> mapping pattern.
 * ie) A tuple (matched-path, rest-path, target)
 * A {@link StringMatcher} returns an instance of this class from its
 * <em>match</em> method.
 */
public class StringMatchResult {
    private StringMatchNode regexTarget;
    /**
     * Package-private so StringMatcher.match can rewrite target and clear rest on the result it
     * returns.
     */
    String path;
    String rest;
    Object target;

    public StringMatchResult(StringMatchNode regexTarget,
			     String path,
			     String rest,
			     Object target) {
	this.path = path;
	this.rest = rest;
	this.target = target;
	this.regexTarget = regexTarget;
    }

    /**
     * Constructs an instance of StringMatchResult.
     *
     * @param path the path that has been matched against.
     *
     * @param rest
     * the portion of the path that remains <em>unmatched</em>.
     *
     * @param target
     * the Object mapped to the matched pattern.
     */
    public StringMatchResult(String path, String rest, Object target) {
	// This form has no node, so isDisabled returns false and setDisabled throws.
	this.path = path;
	this.rest = rest;
	this.target = target;
    }

    /**
     * Returns the portion of the path that has been <em>matched</em>.
     */
    public String getMatchedPath() { return path; }

    /*
     * Returns the portion of the path that remains <em>unmatched</em>.
     */
    public String getRest() { return rest; }

    /*
     * Returns the object <em>mapped</em> to the matched pattern.
     */
    public Object getTarget() { return target; }

    /*
     * Tests whether the matched node is disabled.
     */
    public boolean isDisabled() {
	return ((regexTarget != null) ? regexTarget.getDisabled() : false);
    }

    /**
     * Disables or enables the matched mapping.
     *
     * @param flag
     * true  : disable the mapping.
     * false : enable the mapping.
     * @exception IllegalArgumentException if this result has no matched node.
     */
    public void setDisabled(boolean flag) {
	// The flag lives on the shared node, so the change is seen by every result for the same
	// mapping.
	if (regexTarget != null)
	    regexTarget.setDisabled(flag);
	else
	    throw new IllegalArgumentException();
    }

}
