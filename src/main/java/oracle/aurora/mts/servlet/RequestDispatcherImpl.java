/*
 * Dispatches a request to one servlet, which is resolved once at construction through the
 * context's lookupServlet. forward and include both refuse to run when no servlet was resolved, or
 * when the servlet implements VerifyDispatch and declines that kind of dispatch. forward calls the
 * updateRequest hook and then service, while include goes through the overridable handleInclude.
 * The static factory logs any construction failure to the context and returns null instead of
 * throwing.
 */
package oracle.aurora.mts.servlet;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class RequestDispatcherImpl implements RequestDispatcher {
    
    protected String uri = null;
    protected Servlet servlet;
    
    /**
     * Leaves uri and servlet null, so a subclass built this way must set servlet before forward or
     * include, or both throw.
     */
    protected RequestDispatcherImpl()
        throws ServletException, ClassNotFoundException, InstantiationException, IllegalAccessException {
    }
    
    private RequestDispatcherImpl(String URI, javax.servlet.ServletContext sc) 
        throws ServletException, ClassNotFoundException, InstantiationException, IllegalAccessException {
            uri = URI;
            // lookupServlet returns null for an unbound name, so servlet can stay null here; a
            // partial match arrives as a PartialPathException and makes construction fail.
            servlet = ((ServletContextImpl)sc).lookupServlet(uri);
            
    }
    
    public void forward(ServletRequest request, ServletResponse response)
        throws javax.servlet.ServletException, java.io.IOException {
            if (servlet == null) {
                throw new javax.servlet.ServletException("Can not forward to uri " +uri+ " servlet can not be loaded");
            } else if (servlet instanceof VerifyDispatch) {
                if (!((VerifyDispatch)servlet).canForward()) {
                    throw new javax.servlet.ServletException("Servlet "+servlet+ " can not handle forward requests");
                }
            }
            // The hook runs before service so that a subclass can adjust the request the target
            // sees; in this class it does nothing.
            updateRequest(request);
            servlet.service(request, response);
            
    }
    
    public static RequestDispatcher getRequestDispatcher(String URI, ServletContext context) {
        try {
            return new RequestDispatcherImpl(URI, context);
        } catch (Exception e) {
            context.log("Unable to create RequestDispatcher = "+URI, e);
        }
        return null;
    }
    
    /**
     * Subclasses can override this to change how include reaches the servlet; the null and
     * VerifyDispatch checks in include have already passed.
     */
    protected void handleInclude(ServletRequest request, ServletResponse response)
        throws javax.servlet.ServletException, java.io.IOException {
            servlet.service(request, response);
    }
    
    public void include(ServletRequest request, ServletResponse response)
        throws ServletException, java.io.IOException {
            if (servlet == null) {
                throw new javax.servlet.ServletException("Can not forward to uri " +uri+ " servlet can not be loaded");
            } else if (servlet instanceof VerifyDispatch) {
                if (!((VerifyDispatch)servlet).canInclude()) {
                    throw new javax.servlet.ServletException("Servlet "+servlet+ " can not handle include requests");
                }
            }

            handleInclude(request, response);
            
    }
    
    protected void updateRequest(ServletRequest req) {
    }
    
}
