/*
 * Published naming object that acts as a servlet's ServletConfig. initializePublishedObject reads
 * the servlet class name and the init parameters from a naming reference's addresses. initialize
 * later creates that class, stores the servlet name as an init parameter and calls init with this
 * object. initialize relies on the class name, so initializePublishedObject has to run first. Both
 * methods return early once initialize has succeeded.
 */
package oracle.aurora.mts.servlet;

import com.sun.server.realm.User;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.RefAddr;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import oracle.aurora.mts.ProcessingState;
import oracle.aurora.namespace.ActivationException;
import oracle.aurora.namespace.PublishedObject;
import oracle.aurora.namespace.SessionBasedReference;
import oracle.aurora.util.ClassForName;

public class ServletConfiguration implements ServletConfig, PublishedObject {
    private boolean initialized = false;
    private String servletClassname;
    private Servlet servlet;
    private ServletContext servletContext;
    
    private Properties initProperties = new Properties();
    
    /**
     * Type the first reference address must carry; that address's content becomes the servlet
     * class name.
     */
    public static final String SERVLET_CLASS = "servlet.class";

    /**
     * Place for test of verification; no user is granted rights.
     */
    public boolean checkRights(User user) {
        return false;
    }
    
    public String getInitParameter(String name) {
        return initProperties.getProperty(name);
    }
    
    public Enumeration getInitParameterNames() {
        return initProperties.keys();
    }
    
    public Servlet getServlet() {
        return servlet;
    }
    
    public ServletContext getServletContext() {
        return servletContext;
    }
    
    /**
     * The name passed to initialize can only be read as the "servletName" init parameter, not
     * through this method.
     */
    public String getServletName() {
        return null;
    }
    
    public synchronized void initialize(oracle.aurora.mts.Service mtsService, ServletContext context, String servletName) throws Exception {
        
        // Marked once the servlet is created and its init has returned, so only the first call
        // that succeeds builds one; a call after a failed one tries again.
        if (initialized) return;
        
        servletContext = context;
        
        // Any failure to load or instantiate the class propagates to the caller, and initialized
        // stays false.
        servlet = (Servlet)ClassForName.lookupClass_default(servletClassname).newInstance();
        
        // Stored before init so that the servlet's init can already read it through
        // getInitParameter.
        initProperties.put("servletName", servletName);
        servlet.init(this);
        initialized = true;
    }
    
    public void initializePublishedObject(SessionBasedReference ref,  Context ctx, Name name, Hashtable env) throws Exception {
	if (initialized) return;

	// Address order matters: only the first address is checked for the class name, and a reference
	// with no addresses is rejected.
	Enumeration addrs = ref.getAll();
	
	if (!addrs.hasMoreElements()) 
	    throw new ActivationException("Missing Servlet Class Name");
	
	RefAddr addr = (RefAddr)addrs.nextElement();
	
	if (!SERVLET_CLASS.equals(addr.getType())) {
	    throw new ActivationException("Missing Servlet Class Name");
	}
	
	servletClassname = (String)addr.getContent();
	
	// Each later address becomes an init parameter keyed by its type. For example, addresses
	// servlet.class=Foo and debug=true give class Foo and the parameter debug=true. A repeated
	// type keeps the last value, and a second servlet.class address is treated as an ordinary
	// parameter.
	while (addrs.hasMoreElements()) {
	    addr = (RefAddr)addrs.nextElement();
	    initProperties.put(addr.getType(), addr.getContent());
	}
	
    }
    
    public void installFilters(ProcessingState state, ServletRequest request, ServletResponse response) {
        // A single servlet has no filters to install.
    }
}
