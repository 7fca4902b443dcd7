package com.sun.server.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Looks texts up in the LocalStrings resource bundle of a class's package
 * (for com.sun.server.util.JarUtil: com.sun.server.util.LocalStrings), in
 * the default locale. A missing bundle or key gives the caller's default.
 */
public class LocalStringManagerImpl implements LocalStringManager {
    /** The class whose package holds the bundle of the two-argument forms. */
    private Class anchor;

    public LocalStringManagerImpl(Class anchor) {
	this.anchor = anchor;
    }

    public String getLocalString(Class cls, String key, String defaultValue) {
	String pkg = cls.getPackageName();
	ClassLoader loader = cls.getClassLoader();
	if (loader == null) {
	    loader = ClassLoader.getSystemClassLoader();
	}
	try {
	    ResourceBundle bundle = ResourceBundle.getBundle(
		(pkg.length() == 0 ? "" : pkg + ".") + "LocalStrings",
		Locale.getDefault(), loader);
	    return bundle.getString(key);
	}
	catch (MissingResourceException e) {
	    return defaultValue;
	}
    }

    public String getLocalString(Class cls, String key, String pattern, Object[] args) {
	return MessageFormat.format(getLocalString(cls, key, pattern), args);
    }

    public String getLocalString(String key, String defaultValue) {
	return getLocalString(anchor, key, defaultValue);
    }

    public String getLocalString(String key, String pattern, Object[] args) {
	return getLocalString(anchor, key, pattern, args);
    }
}
