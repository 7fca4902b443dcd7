package com.sun.server.util;

/*
   This class implements formatting and output of error messages
   to stderr. The messages are prefixed by messagePrefix - for
   example "JavaServer". Format and contents of prefix can be
   changed by setting new messagePrefix.
*/
class ErrorFormatter {

    /**
     * One buffer shared by all callers; formatMessage is synchronized so calls cannot interleave
     * in it.
     */
    private static StringBuffer sb = new StringBuffer();

    private static String lineSep = System.getProperty("line.separator");

    
    protected static String messagePrefix = "JavaServer";

    /**
     * E.g. ("JavaServer", "Error", "disk full") gives "JavaServer Error: disk full". A null prefix
     * gives "Error: disk full". Both null leave msg alone, and a null msg appends "null".
     */
    static synchronized String formatMessage(String prefix, String type,
                                             String msg) {
        sb.setLength(0);
        if (prefix != null) {
            sb.append(prefix);
            if (type != null) {
                sb.append(" ");
            }
        }
        if (type != null) {
            sb.append(type);
        }
        if (prefix != null || type != null) {
            sb.append(": ");
        }
        sb.append(msg);
        return sb.toString();

    }


    static void printMessage(String msg) {
        // A single print call emits the message and the separator together.
        System.err.print(msg + lineSep);
    }


    static void printMessage(String type, String msg) {
        System.err.print(formatMessage(messagePrefix, type, msg) + lineSep);
    }

}
