package oracle.aurora.mts.servlet;

import javax.servlet.ServletException;

/**
 * Thrown by ServletContextImpl.lookupServlet when a name resolves to something other than a
 * ServletConfiguration.
 */
public class NotAServletException extends ServletException {
    /**
     * The object that was resolved, or <code>null</code> if no object was
     * resolved.
     */
    public Object resolvedObject;
    
    /**
     * Creates a new not a servlet exception
     */
    public NotAServletException() {
        super();
    }
    
    /**
     * Creates a new not a servlet exception with a message
     * @param msg the message describing the exception
     */
    public NotAServletException(String msg) {
        super(msg);
    }
}
