/*
 * Resolves servlet URLs through the Service's naming lookup, initializes the ServletConfiguration
 * that is found and caches it in servlets under the URL it was initialized with, so later requests
 * for that key skip both the lookup and initialization. When a lookup matches only a prefix of the
 * path, the prefix is initialized and cached, and the remainder is reported to the caller through
 * PartialPathException. cachedServlet does the same caching with a configuration supplied by the
 * caller. Attributes are kept in a separate table, which starts with the Service itself. Resources
 * resolve through the Service to file: URLs, and logging goes to the Service's event log.
 */
package oracle.aurora.mts.servlet;

import com.sun.server.util.SimpleHashtable;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;

import javax.naming.CannotProceedException;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

import oracle.aurora.mts.Service;
import oracle.aurora.mts.ServiceParameters;
import oracle.aurora.mts.log.TraceLog;

/**
 * The aurora mts server env. interface.
 * Essentially acts as a mapping from paths to servlets,
 * caching the servlet configurations it has initialized.
 */
public class ServletContextImpl implements javax.servlet.ServletContext {
    static final String EVENT_LOG = "event";
    
    /** The attributes in this servlet context. */
    protected final SimpleHashtable attributes = new SimpleHashtable();
    
    /** The servlets in this servlet context. */
    protected final SimpleHashtable servlets = new SimpleHashtable();

    protected Service service = null;
    protected Context context;
    protected Name path;

    public ServletContextImpl(Service service, Name path, Context context) {
        this.service = service;
        this.path = path;
        this.context = context;
	// Makes the Service reachable to servlets through getAttribute("oracle.aurora.mts.Service").
	setAttribute("oracle.aurora.mts.Service", service);
    }
    
    public Servlet cachedServlet(String servletURL, ServletConfiguration config)
        throws ServletException,
               InstantiationException {
        // A cached entry wins, and the config argument is then ignored.
        ServletConfiguration servletConfig = (ServletConfiguration) servlets.get(servletURL);
        if (servletConfig != null) return servletConfig.getServlet();

        servletConfig = config;
        String url = servletURL;

        // Attempt to create it.
        try {
            servletConfig.initialize(service, this, url);
            // The configuration is cached only after initialize succeeds, so a failing one is
            // retried on the next call.
            servlets.put(url, servletConfig);
        } catch (Exception e) {
            // InstantiationException and ServletException pass through unchanged. Any other
            // exception is printed and wrapped in an InstantiationException, so callers only ever
            // see the two declared types.
            if ( e instanceof InstantiationException)
                throw (InstantiationException) e;    
            else if (e instanceof javax.servlet.ServletException)
                throw (javax.servlet.ServletException)e;
            else {
                e.printStackTrace();
                throw new InstantiationException("Error instantiating servlet: " + servletURL + " : "+ e.getMessage());
            }
        }
    
        // Return the servlet.
        return servletConfig.getServlet();
        
    }
    
    public Object getAttribute(String name) {
        return attributes.get(name);
    }
    
    public Enumeration getAttributeNames() {
        return attributes.keys();
    }
    
    public ServletContext getContext(String uripath) {
        return null;
    }
    
    
    public String getInitParameter(String name) {
        return null;
    }
    
    public Enumeration getInitParameterNames() {
        // This returns null rather than an empty enumeration, so callers must check for null.
        return null;
    }
    
    public int getMajorVersion() {
        // Together with getMinorVersion, this reports Servlet API 2.1.
        return 2;
    }
    
    public String getMimeType(String file) {
        return null;
    }
    
    public int getMinorVersion() {
        return 1;
    }
    
    public RequestDispatcher getNamedDispatcher(String string) {
        return null;
    }
    
    public Name getPath() {
        return path;
    }
    
    public String getRealPath(String path) {
        return service.getRealPath(path);
    }
    
    public RequestDispatcher getRequestDispatcher(String urlpath) {
        return RequestDispatcherImpl.getRequestDispatcher(urlpath, this);
    }
    
    public URL getResource(String urlPath) {
        // The virtual path is mapped to a real path and then to a File by the Service; a missing
        // file gives null.
        File f = service.lookupFile(getRealPath(urlPath));
        if (f == null) {
            return null;
        }
        try {
            // An absolute path such as /x/a.html becomes file:/x/a.html. A malformed URL is
            // swallowed, and null is returned.
            return new URL("file:"+f.getAbsolutePath());
        } catch (Exception e) {
        }
        return null;
    }
    
    public InputStream getResourceAsStream(String uri) {
        URL url = getResource(uri);
        if (url == null) {
            return null;
        }
        try {
            // Resources that are missing give null silently, while failures to open are logged and
            // also give null.
            return url.openStream();
        } catch (Exception e) {
            log("could not load resource "+uri+ " as a stream", e);
        }
        return null;
    }
    
    public String getServerInfo() {
        String name = null;
        String version = null;
        
        // Each part falls back to its own default. Parameters with name S and no version give
        // "S/1.0", and no Service at all gives "JavaServerTookit/1.0".
        if (service != null) {
            ServiceParameters param = service.getParameters();
            if (param!= null) {
                name = param.getName();
                version = param.getVersion();
            }
        }
        
        
        if (name == null) name = "JavaServerTookit";
        if (version==null) version="1.0";
        
        return name +"/"+ version;
    }
    
    
    
    public Servlet getServlet(String name) throws ServletException {
        return null;
    }
    
    public Enumeration getServletNames() {
        // Always returns an empty enumeration, whatever servlets have been cached.
        Vector v = new Vector();
        return v.elements();
    }
    
    public Enumeration getServlets() {
        Vector v= new Vector();
        return v.elements();
    }
    
    public void log(Exception ex, String msg) {
        // Any Exception while fetching or writing the log is swallowed, so logging never throws to
        // the caller.
        try {
            TraceLog log = service.getEventLog();
            if (log != null) {
                log.write(msg);
                log.write(ex);
            }
        } catch (Exception e) {
            // ignore
        }
    }
    
    public void log(String msg) {
        try {
            TraceLog log = service.getEventLog();
            if (log != null) {
                log.write(msg);
            }
        } catch (Exception e) {
            // ignore
        }
    }
    
    public void log(String msg, Throwable throwable) {
        try {
            TraceLog log = service.getEventLog();
            if (log != null) {
                log.write(msg);
                log.write(throwable);
            }
        } catch (Exception e) {
            // ignore
        }
    }
    
    /**
     * The cache key is the URL passed to initialize, which after a partial match is only the
     * prefix. A later request for the full URL therefore misses the cache and repeats the naming
     * lookup, and initialize then returns early because the configuration is already initialized.
     */
    public Servlet lookupServlet(String servletURL)
        throws ServletException,
               InstantiationException {

	ServletConfiguration servletConfig;
	servletConfig = (ServletConfiguration) servlets.get(servletURL);
	if (servletConfig!= null) return servletConfig.getServlet();

	String url = servletURL;
	String extraPath = null;
	Object partialobject = null;

	try {
	    // The cast can throw ClassCastException when the bound object is of another type;
	    // partialobject keeps that object so the exception can report it.
	    partialobject = service.lookup(servletURL);
	    servletConfig = (ServletConfiguration)partialobject;
	} catch (CannotProceedException e) {
	    // Partial resolution of servlet path.
	    try {
		servletConfig = (ServletConfiguration) e.getResolvedObj();
	    } catch (ClassCastException cce) {
		// A resolved prefix that is not a ServletConfiguration is reported as an
		// InstantiationException naming that object's class.
		throw new InstantiationException("Not a ServletConfiguration <" +e.getResolvedObj().getClass().getName()+ "> : " +servletURL);
	    }
	    // url becomes the bound prefix and extraPath the rest; the prefix is what gets initialized
	    // and cached.
	    url = e.getResolvedName().toString();
	    extraPath = e.getRemainingName().toString();
	} catch (ClassCastException cce) {
	    NotAServletException notServlet;
	    if (partialobject != null) {
		notServlet = new NotAServletException("Not a ServletConfiguration <" +partialobject.getClass().getName()+ "> : " +servletURL);
	    } else {
		notServlet = new NotAServletException(servletURL);
	    }
	    // Callers can inspect what was actually bound at the URL.
	    notServlet.resolvedObject = partialobject;
	    throw notServlet;
	} catch (NameNotFoundException e) {
	    // An unbound name is not an error here; RequestDispatcherImpl turns the null result into a
	    // "can not be loaded" failure when it dispatches.
	    return null;
	} catch (NamingException e) {
	    e.printStackTrace();
	    throw new InstantiationException("Error looking up servlet "+ servletURL+ " : "+e.getMessage());
	}

	// Attempt to create it.
	try {
	    // After a partial match, url is the prefix, so the servlet is initialized and cached under
	    // the prefix even though this call ends by throwing.
	    servletConfig.initialize(service, this, url);
	    servlets.put(url, servletConfig);
	} catch (Exception e) {
	    if( e instanceof InstantiationException)
		throw (InstantiationException)e;
	    else if (e instanceof javax.servlet.ServletException)
		throw (javax.servlet.ServletException)e;
	    else {
		e.printStackTrace();
		throw new InstantiationException("Error instantiating servlet: " + servletURL + " : "+ e.getMessage());
	    }
	}

	// If we have partially resolved the servlet, then we need to
	// return that info in an exception so the caller can use it.
	if (extraPath != null) {
	    // For example, if only a is bound in a/b/c, resolvedPath is "a", extraPath is "b/c" and
	    // servlet is the initialized prefix servlet.
	    PartialPathException pp = new PartialPathException("Partial resolution of servlet path");
	    pp.resolvedPath = url;
	    pp.extraPath = extraPath;
	    pp.servlet = servletConfig.getServlet();
	    throw pp;
	}

	// Return the servlet.
	return servletConfig.getServlet();
    }

    public void removeAttribute(String name) {
        attributes.remove(name);
    }
    
    public void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }
    
    public String toString() {
        // Appending the naming path tells contexts apart in logs.
        return super.toString() + " <" + path + ">";
    }
    
}
