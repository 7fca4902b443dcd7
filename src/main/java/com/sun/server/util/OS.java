package com.sun.server.util;

public class OS {

	public static final int UNINITIALIZED = -1;
	public static final int UNKNOWN = 0;
	public static final int JAVAOS = 1;
	public static final int SUNOS = 2;
	public static final int WIN95 = 3;
	public static final int WINNT = 4;
	public static final int MACOS = 5;
	public static final int LINUX = 6;
    
	/**
	 * -1 means reset() has not run yet; every getter triggers it on first use.
	 */
	static int os = UNINITIALIZED;
	static String osName = "";
	

	/**
	 * Get the os flag for this system.
	 */
	public static int getOS() {
		if (os == UNINITIALIZED) {
			reset();
		}
		return os;
	}

	/**
	 * Get the name of this system
	 */
	public static String getOSName() {
		if (os == UNINITIALIZED) {
			reset();
		}
		return osName;
	}

	/**
	 * Are we running under JavaOS?
	 */
	public static boolean isJavaOS() {
		if (os == UNINITIALIZED) {
			reset();
		}
		return (os == JAVAOS);
	}

	/**
	 * Are we running under linux?
	 */
	public static boolean isLinux() {
		if (os == UNINITIALIZED) {
			reset();
		}
		return (os == LINUX);
	}

	/**
	 * Are we running under MacOS?
	 */
	public static boolean isMacOS() {
		if (os == UNINITIALIZED) {
			reset();
		}
		return (os == MACOS);
	}

	/**
	 * Are we running under SunOS?
	 */
	public static boolean isSunOS() {
		if (os == UNINITIALIZED) {
			reset();
		}
		return (os == SUNOS);
	}

	/**
	 * Are we running under some form of Unix?
	 */
	public static boolean isUnix() {
		if (os == UNINITIALIZED) {
			reset();
		}
		// Anything that is not Windows or MacOS counts as Unix, including UNKNOWN and JAVAOS.
		if ((os == WIN95) || (os == WINNT) || (os == MACOS)) {
			return false;
		}
		return true;
	}

	/**
	 * Are we running under Windows 95?
	 */
	public static boolean isWin95() {
		if (os == UNINITIALIZED) {
			reset();
		}
		return (os == WIN95);
	}

	/**
	 * Are we running under Windows NT?
	 */
	public static boolean isWinNT() {
		if (os == UNINITIALIZED) {
			reset();
		}
		return (os == WINNT);
	}

	/**
	 * Are we running under some form of Windows?
	 */
	public static boolean isWindows() {
		if (os == UNINITIALIZED) {
			reset();
		}
		// Only the exact names "Windows 95" and "Windows NT" match. Any other Windows name maps to
		// UNKNOWN.
		return ((os == WIN95) || (os == WINNT));
	}

	public static void reset() {
		try {
			osName = System.getProperty("os.name", "Unknown");
		} catch (SecurityException e) {
			os = UNKNOWN;
		}
		if (osName.equalsIgnoreCase("JavaOS")) {
			os = JAVAOS;
		} else if (osName.equalsIgnoreCase("Solaris")) {
			os = SUNOS;
			// Solaris is reported under the name "SunOS".
			osName = "SunOS";
		} else if (osName.equalsIgnoreCase("SunOS")) {
			os = SUNOS;
		} else if (osName.equalsIgnoreCase("Windows 95")) {
			os = WIN95;
		} else if (osName.equalsIgnoreCase("Windows NT")) {
			os = WINNT;
		} else if (osName.equalsIgnoreCase("MacOS")) {
			os = MACOS;
		} else if (osName.equalsIgnoreCase("Linux")) {
			os = LINUX;
		} else {
			os = UNKNOWN;
		}
	}
}
