package com.sun.server.util;

/**
 * StringMatchNode is a wrapper for a pattern target that provides a
 * mechanism by which its mapping can be disabled.
 */
class StringMatchNode implements RegexpTarget {
    private String path;
    private Object target;
    private boolean disabled;

    StringMatchNode(String path, Object target) {
	this.path = path;
	this.target = target;

	disabled = false;
    }

    /**
     * Every result shares this node, so disabling through any result affects this mapping for
     * later matches.
     */
    public Object found(String rest) {
	return new StringMatchResult(this, path, rest, target);
    }

    boolean getDisabled() {
	return disabled;
    }

    void setDisabled(boolean disabled) {
	this.disabled = disabled;
    }
}
