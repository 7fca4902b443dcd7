package oracle.aurora.mts;

import com.sun.server.util.ErrorMessages;
import com.sun.server.util.ExProperties;
import com.sun.server.util.LocalStringManagerImpl;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

import oracle.aurora.namespace.util.EndOfGroup;
import oracle.aurora.namespace.util.ParameterFormatException;
import oracle.aurora.namespace.util.ParameterReferenceParser;
import oracle.aurora.util.ClassForName;

/**
 * ServiceEndpoint objects describe a port and interface on which a
 * Service accepts connections.
 * <p>
 * Endpoints are initialized from the <code>endpoint</code> parameter group.
 * The optional <code>endpoint.name</code> parameter names the endpoint
 * (default <code>default</code>); the following properties then control
 * endpoint behavior:
 * <p>
 * <code>endpoint.<i>name</i>.min.threads</code> <blockquote>
 * <br>
 * The minimum number of threads that should be used to process requests for
 * this endpoint. </blockquote>
 * <p>
 * <code>endpoint.<i>name</i>.max.threads</code> <blockquote>
 * <br>
 * The maximum number of threads that should be used to process requests for
 * this endpoint. </blockquote>
 * <p>
 * <code>endpoint.<i>name</i>.port</code> <blockquote>
 * <br>
 * The decimal representation of the port number for this endpoint. </blockquote>
 * <p>
 * <code>endpoint.<i>name</i>.timeout</code> <blockquote>
 * <br>
 * The socket timeout, in seconds, for the server socket.
 * </blockquote>
 * <p>
 * <code>endpoint.<i>name</i>.grace</code> <blockquote>
 * <br>
 * The grace period configured for the endpoint.
 * </blockquote>
 * <p>
 * <code>endpoint.<i>name</i>.interface</code> <blockquote>
 * <br>
 * The interface on which to listen for connections, or <code>*</code> for all.
 * </blockquote>
 * <p>
 * <code>endpoint.<i>name</i>.handler</code> <blockquote>
 * <br>
 * The name of a class that implements the EndpointHandler interface and that
 * handles connections for this endpoint. </blockquote>
 * <p>
 */

public class ServiceEndpoint {
    //__________________________________________________________________CONSTANTS
    private static final String ENDPOINT_GROUP_NAME = "endpoint";
    /**
     * Seconds. bind() multiplies by 1000 for setSoTimeout, so the default 60 becomes 60000 ms.
     */
    private static final int DEFAULT_TIMEOUT = 60;
    
    //___________________________________________________________________MEMBERS
    protected LocalStringManagerImpl localStrings;

    /**
     * Built in initialize as "endpoint.<name>." and put before every key that load reads; for the
     * name "web" the port key is "endpoint.web.port".
     */
    protected String propertyPrefix;
    private int timeout              = DEFAULT_TIMEOUT;

    private String className         = null;
    private int port                 = 0;
    private String interfaceName        = null;
    private InetAddress interfaceAddress = null;

    private String name            = "default";
    /**
     * Passed to both ServerSocket constructors in bind; it is not read from the configuration.
     */
    private int backLog = 50;
    private int grace = 30;
    private int minThreads = 1;
    private int maxThreads = 1;

//______________________________________________________________________METHODS
	/**
	 * Returns <code>true</code> if the local address and port of <code>client</code>
     * correspond to the port and interface that this ServiceEndpoint describes.
	 * @return boolean <code>true</code> if the socket belongs to this endpoint,
	 * otherwise <code>false</code>.
	*/
	
	public boolean accept(Socket client) {
		// An interface of "*" matches any local address, so only the port decides; otherwise the
		// local address must equal the one resolved in initialize.
		if (!interfaceName.equals("*") && !interfaceAddress.equals (client.getLocalAddress()))
			return false;

		if (port == client.getLocalPort())
			return true;
		
		return false;
	}

    /**
	 * Create a new ServerSocket bound to this endpoint's port and interface.
     *
	 * @return a ServerSocket for listening at this port or interface.
     *
     * @exception IOException network problem
	 * @exception ConfigException server configuration problem
	*/

	public ServerSocket bind() throws IOException, ConfigException {
        ServerSocket serverSocket;
        String hostInterface = getInterface();
        
        try {
		    // A null or "*" interface takes the all-interfaces branch.
		    if (hostInterface != null && !hostInterface.equals("*")) {
		        try {
		            // Specify the actual host interface name 
			        InetAddress addr = InetAddress.getByName(hostInterface);
			        // The interface name is resolved again here rather than reusing
			        // interfaceAddress.
			        serverSocket = new ServerSocket( getPort(), backLog, addr);
		        } catch (UnknownHostException e) {
                    String mesg = localStrings().getLocalString(
                        		    "tsep.cannotfindif",
                                    "Cannot find interface address for {0}.",
                                    new Object[]{hostInterface});
			        // An unresolvable interface is reported as a configuration problem, not as an
			        // IOException.
			        throw new ConfigException(mesg);
		        }
		
		    } else {
		        // Listen on all interfaces.
			    serverSocket = new ServerSocket( getPort(), backLog);
		    }
        } catch (java.net.BindException e) {
            String msg = e.getMessage();
            // Only these exact messages are replaced with localized text; any other BindException
            // message is rethrown unchanged.
            if (msg.equals("Address already in use") || msg.equals("Address in use")) {
                msg = localStrings().getLocalString(
                        "tsep.portinuse", 
"Port {0} is already in use.\nChange the port or shut down the other network service that is using it.\n",
                         new Object[]{ (String.valueOf(getPort())) });
            }else if (msg.equals("Permission denied")) { //root access required
                msg = localStrings().getLocalString(
                       "tsep.permdenied",
                       "You must run the server as root to use port {0}.",
                        new Object[]{ (String.valueOf(getPort())) });
            }
			// A new BindException replaces the caught one, so the original stack trace is not
			// kept.
			throw new BindException( msg );
      	}

        // The timeout is configured in seconds but setSoTimeout takes milliseconds, e.g. 60 gives
        // 60000; a value of 0 means accept never times out.
        serverSocket.setSoTimeout(getTimeout() * 1000);
        
		return serverSocket;
	}

    /**
     * Create an endpoint handler for this endpoint.
	 * @return EndpointHandler the initialized handler, or <code>null</code> if the
	 * handler class could not be loaded or instantiated.
	*/
    public EndpointHandler createEndpointHandler(Service service) {
       	try {
            // className comes from endpoint.<name>.handler.
            Class handlerClass = ClassForName.lookupClass_default(className);
		    EndpointHandler eh = (EndpointHandler)(handlerClass.newInstance());
		    // The handler gets both the service and this endpoint, so it can read the port and
		    // thread limits from here.
		    eh.init( service, this );
		    return eh;
        } catch (ClassNotFoundException exc) {
            String mesg = localStrings().getLocalString(
                   "sep.createeherror1",
                   "Cannot find EndpointHandler class {0} : {1}.",
                   new Object[]{className, exc.getMessage()});
            ErrorMessages.error(mesg);
        } catch (InstantiationException exc) {
            String mesg = localStrings().getLocalString(
                   "sep.createeherror2",
                   "Cannot instantiate EndpointHandler class {0} : {1}.",
                   new Object[]{className, exc.getMessage()});
            ErrorMessages.error(mesg);
        } catch (IllegalAccessException exc) {
            String mesg = localStrings().getLocalString(
                   "sep.createeherror3",
                   "Illegal access while instantiating class {0} : {1}.",
                   new Object[]{className, exc.getMessage()});
            ErrorMessages.error(mesg);
	}

	// Load and instantiation failures are logged and end here, so callers receive null instead of
	// an exception.
	return null;
}
    /**
        Returns an InetAddress which corresponds to the IP address which is
        being bound to by the Service Endpoint when and if the interface is
        explicit.
     */
    public InetAddress getAddress () {
        return interfaceAddress;
    }
	/**
	 * Returns the class name of the EndpointHandler for this endpoint.
     *
	 * @return String the class name
	*/
	public String getEndpointHandlerClass() {
		return className;
	}
    /**
        Returns the configured interface name of the Service Endpoint,
        or <code>*</code> for all interfaces.
    */
    public String getInterface () {
        return interfaceName;
    }
	/**
	 * Returns the maximum number of threads that can service endpoint requests
     * simultaneously.
     *
     * @return int the maximum number
	 * @see ServiceEndpoint#getMinThreads
	 */
	public int getMaxThreads() {
		return maxThreads;
	}
	/**
	 * Returns the minimum number of threads that can service endpoint requests
     * simultaneously.
	 * @see ServiceEndpoint#getMaxThreads
     *
     * @return int the minimum number
	 */
	public int getMinThreads() {
		return minThreads;
	}
	/**
	 * Returns the port on which this endpoint should listen for new connections. 
	 * @return int the port number of the endpoint.
     *
	 * @see java.net.ServerSocket#ServerSocket
	 */
	public int getPort() {
		return port;
	}

	/*
	 * Returns the timeout in seconds configured for this endpoint.
     *
     * @return int the timeout in seconds.
	 */
	public int getTimeout() {
		return timeout;
	}

    /**
	 * Initialize the endpoint from the configuration found in the parser provided.
	 * For example, if the parser contains configuration properties 
     * like the following:
	             endpoint.<i>name</i>.port=6700
	             endpoint.<i>name</i>.handler=<i>classname</i>
	 * then they will be used to configure the endpoint named <i>name</i>.
	 *
	 * @param parser an input parser containing configuration information.
     *
     * @exception Exception any variety of class load or IO problem
	*/
	public void initialize(ParameterReferenceParser parser) throws Exception {
try {
		// endpoint.name is optional. If it is absent or malformed, the exception is ignored and
		// name keeps "default".
		name = parser.nextStringMatching(ENDPOINT_GROUP_NAME,"endpoint.name");
} catch (EndOfGroup e) {
} catch (ParameterFormatException e) {
}

		// The prefix must be set before load, which builds every key from it.
		propertyPrefix = new StringBuffer("endpoint.").append(name).append(".").toString();
		load(parser.propertiesStartingWith(ENDPOINT_GROUP_NAME, propertyPrefix));
		
		// The address is resolved once here and is then used by accept. An UnknownHostException
		// from getByName propagates out of initialize.
		if (! interfaceName.equals("*"))
			interfaceAddress = InetAddress.getByName(interfaceName);
		return;
	}

//_________________________________________________________Private implementation.
/**
 * Load endpoint attributes for the endpoint instance, stored in properties of 
 * the form <code>"endpoint.<i>name</i>.<i>attribute name</i>=<i>attribute value</i>"</code>
*/
private void load (ExProperties props) {
	// Numeric settings pass their current value as the default. A missing interface is "*", all
	// interfaces; handler is read with no default.
	timeout = props.getProperty (propertyPrefix + "timeout", timeout);
	interfaceName = props.getProperty (propertyPrefix + "interface", "*");

	port = props.getProperty (propertyPrefix + "port", port);
    grace = props.getProperty (propertyPrefix + "grace", grace);
	className = props.getProperty (propertyPrefix + "handler");
    minThreads = props.getProperty (propertyPrefix + "min.threads", minThreads);	
    maxThreads = props.getProperty (propertyPrefix + "max.threads", maxThreads);	
}

/**
 * Created lazily on the first message lookup.
 */
protected LocalStringManagerImpl localStrings() {
    if ( localStrings == null )
        localStrings = new LocalStringManagerImpl( this.getClass() );
    return localStrings;
}


/**
* Return the name of the endpoint.
*/
public String toString() {
    // Returns the endpoint name, "default" unless endpoint.name was given.
    return name;
}

}
