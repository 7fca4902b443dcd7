package com.sun.server.util;

/** Interface for handling language and locale specific text.
 */
public interface LocalStringManager {
	/**
	 * Looks up key relative to cls, falling back to defaultValue.
	 */
	public String getLocalString(Class cls, String key, String defaultValue);
	/**
	 * Formats the looked-up or given pattern with args as {0}, {1}, and so on.
	 */
	public String getLocalString(Class cls, String key, String pattern, Object[] args);
}
