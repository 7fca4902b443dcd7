package oracle.aurora.mts.servlet;

import javax.servlet.Servlet;
import javax.servlet.ServletException;

/**
 * This exception is thrown when a partial resolution is made.
 * This happens when a servlet uri is specified that does not
 * correspond to a single servlet. fields are available to
 * indicate which servlet uri was resolved and what the remaining
 * (unused) part of the uri is
 */
public class PartialPathException extends ServletException {
    /**
     * The path that resolved to a specified servlet
     */
    public String resolvedPath;

    /**
     * The path elements that were not used to resolve he servlet
     */
    public String extraPath;
    
    /**
     * The servlet bound to resolvedPath, already initialized, so the caller can run it with
     * extraPath as the rest of the path. lookupServlet sets all three fields before throwing; the
     * constructors leave them null.
     */
    public Servlet servlet;
    
    /**
    * Creates a new partial path exception with a cause
    * @param cause the exception cause
    */
   public PartialPathException(Throwable cause) {
       super(cause);
   }

    
    /**
     * Creates a new partial path exception
     */
    public PartialPathException() {
        super();
    }
    
    /**
     * Creates a new partial path exception with a message
     * @param msg the message describing the exception
     */
    public PartialPathException(String msg) {
        super(msg);
    }
    
    /**
     * Creates a new partial path exception with a message
     * and a cause
     * @param msg the exception message
     * @param cause the exception cause
     */
    public PartialPathException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
