package oracle.aurora.mts;

import com.sun.server.util.ExProperties;
import com.sun.server.util.ServerTracer;
import com.sun.server.util.TypeUtil;

import java.util.Hashtable;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.Name;

import oracle.aurora.namespace.PublishedObject;
import oracle.aurora.namespace.SessionBasedReference;
import oracle.aurora.namespace.Streamable;
import oracle.aurora.namespace.SystemStream;
import oracle.aurora.namespace.util.EndOfGroup;
import oracle.aurora.namespace.util.ParameterFormatException;
import oracle.aurora.namespace.util.ParameterReferenceParser;
import oracle.aurora.util.ClassForName;

/**
 * ServiceParameters objects hold the parameters necessary
 * to prepare a service object from a Namespace context.
 * <p>
 * The <code>service</code> parameter group is read with properties like
 * the following:
 * <p>
 * <code>service.class</code> <blockquote>
 * <br>
 * This class is used to construct the service.
 * </blockquote>
 * <p>
 * <code>service.servletManager.class</code> <blockquote>
 * <br>
 * The class name of the servlet manager.
 * </blockquote>
 * <p>
 * <code>service.name</code> <blockquote>
 * <br>
 * The user defined name of the service.
 * </blockquote>
 * <p>
 * <code>service.description</code> <blockquote>
 * <br>
 * The user defined description of the service.
 * </blockquote>
 * <p>
 * <code>service.version</code> <blockquote>
 * <br>
 * The user defined version of this software product.
 * </blockquote>
 * <p>
 * <code>service.vendor</code> <blockquote>
 * <br>
 * The user defined vendor of this software product.
 * </blockquote>
 * <p>
 * <code>service.trace</code> <blockquote>
 * <br>
 * The trace setting to be used.
 * </blockquote>
 * <p>
 * <code>service.servlet.contexts</code> <blockquote>
 * <br>
 * A comma separated list of servlet context paths.
 * </blockquote>
 * <p>
 * <code>service.error.log</code>, <code>service.event.log</code> <blockquote>
 * <br>
 * Namespace paths of the error and event logs.
 * </blockquote>
 * <p>
 * <code>service.error.log.level</code>, <code>service.event.log.level</code> <blockquote>
 * <br>
 * Indicate how much information is to be written to the error and event logs.
 * </blockquote>
 * <p>
 * The <code>environment</code>, <code>pipeline</code> and <code>endpoint</code>
 * groups are read as well.
 */
 public class ServiceParameters implements PublishedObject {
    
	/**
	 * The group-name accessors index this array, so the order is fixed: 0 service, 1 environment,
	 * 2 pipeline, 3 endpoint, 4 servlet.
	 */
	public static final String[] GROUP_NAMES          = {"service","environment","pipeline","endpoint","servlet"};
    /**
     * The properties used for initializing a service
     */
	public static final String[] SERVICE_PARAMETERS = { 
        "service.classLoader",
		"service.class",
		"service.servletManager.class",
        "service.name",
        "service.description",
        "service.version",
        "service.vendor",
        "service.root",
        "service.trace",
        "service.servlet.contexts",
        "service.error.log",
        "service.error.log.level",
        "service.event.log",
        "service.event.log.level"
	};

    /**
     * Each endpoint in the endpoint group is introduced by this parameter.
     */
    public static final String ENDPOINT_CLASS_NAME = "endpoint.class";

    private Service service;

    private ExProperties environment;
    private Streamable errorLog;
    /**
     * When the service group is present, loadServiceParameters overwrites this with a default of
     * 0; the 1 holds only if that group is absent.
     */
    private int errorLogLevel = 1;
    private Streamable eventLog;
    private int eventLogLevel = 1;
    private String serviceClassName;
    //
	//  The class name of the servlet manager.
	//
    private String servletManagerClassName = DEFAULT_SERVLET_CLASS;
    static final String DEFAULT_SERVLET_CLASS = "oracle.aurora.mts.servlet.ServletManager";

    /**
     * These defaults hold only while the service group is absent; loadServiceParameters assigns
     * each field directly from its property, with no fallback.
     */
    private String name        = DEFAULT_NAME;
	static final String DEFAULT_NAME = "unknown";
    
	private String description = DEFAULT_DESCRIPTION;
	static final String DEFAULT_DESCRIPTION = "Unconfigured Service";

    private String version     = DEFAULT_VERSION;
	static final String DEFAULT_VERSION = "unknown";
    
	private String vendor      = DEFAULT_VENDOR;
	static final String DEFAULT_VENDOR = "unknown";

	private String group;
    private String root;            
    private String trace;

    private String[] servletContextPaths;
       
    private ServerTracer tracer;

    private ProcessingSupport pipeline;
    private ServiceEndpoint[] endpoints;

	public ServiceParameters() {
	}

    /**
     * Returns a clone of the service prepared by
     * <code>initializePublishedObject</code>.
     *
     * @return A copy of the configured service.
     *
     * @exception Exception when the service cannot be cloned.
    */
    public Service create() throws Exception {
        // Every call clones the single instance built in initializePublishedObject, which must run
        // first.
        return (Service)service.clone();
    }

    public static String endpointGroupName()     {return GROUP_NAMES[3]; }
    public static String environmentGroupName()  {return GROUP_NAMES[1]; }
    public String getDescription() {
        return description;
    }
    public ServiceEndpoint[] getEndpoints() {
        return endpoints;
    }
    public ExProperties getEnvironment() {
	// Without an environment group, each call returns a new empty set that is not stored, so
	// changes made to it are lost.
	if (environment == null)
	    return new ExProperties();
	return environment;
    }
    public Streamable getErrorLog() {
        if (errorLog == null) {
            // With no error log configured, each call returns a new SystemStream.
            return new SystemStream();
        }
        return errorLog;
    }
    public int         getErrorLogLevel() {
        return errorLogLevel;
    }
    public Streamable getEventLog() {
        if (eventLog == null) {
            return new SystemStream();
        }
        return eventLog;
    }
    public int         getEventLogLevel() {
        return eventLogLevel;
    }
    public String getGroup() {
        return group;
    }
    public String getName() {
        return name;
    }
    public ProcessingSupport getPipeline() {
        return pipeline;
    }
    public String getRoot() {
        return root;
    }
    public String[] getServletContextPaths() {
        return servletContextPaths;
    }
    public String getServletManagerClassName() {
        return servletManagerClassName;
    }

    /**
     * A null path means no log was configured. Otherwise the object bound at the path must be a
     * Streamable.
     */
    protected Streamable getStreamable (Context ctx, String pathName) throws Exception {
        if (pathName == null)
            return null;
        return (Streamable)ctx.lookup(pathName);
    }
    public String getTrace() {
        return trace;
    }
    public String getVendor() {
        return vendor;
    }
    public String getVersion() {
        return version;
    }
    /**
	 * Initialize this object with the parameter settings contained
     * in the reference provided, and create the service.
	 * @exception Exception when some class cannot be loaded.
     */

	public void initializePublishedObject(
		SessionBasedReference ref, Context ctx, Name name, Hashtable env) throws Exception
	{
	    ParameterReferenceParser parser = ref.getParser();
        // The groups are read from one parser in this fixed order. The service class is loaded
        // only after all of them, using service.class from the service group.
        loadServiceParameters(parser, ctx);
        loadEnvironment(parser);
        loadPipeline(parser);
        loadEndpoints(parser);
        
        Class serviceClass = ClassForName.lookupClass_default(serviceClassName);
        
        service = (Service) serviceClass.newInstance();
        // create() later clones this instance, so every service it returns carries these
        // parameters.
        service.setParameters(this);
	}
    /**
	 * Load the endpoints of the endpoint group.  Each endpoint is introduced
	 * by an <code>endpoint.class</code> parameter naming its ServiceEndpoint class.
	*/
	protected void loadEndpoints(ParameterReferenceParser parser) throws Exception {
		// Without an endpoint group, endpoints stays null rather than becoming an empty array.
		if (!parser.startGroup(endpointGroupName())) {
			return;
		}
		
		Vector eps = new Vector();
		while (true) {
            String endpointClassName = null;
            try {
                // The end of the group, or a malformed entry, stops the loop; the endpoints
                // collected so far are kept.
                endpointClassName = parser.nextStringMatching(endpointGroupName(),ENDPOINT_CLASS_NAME);
            } catch (EndOfGroup | ParameterFormatException e) {
                endpoints = new ServiceEndpoint[eps.size()];
			    eps.copyInto(endpoints);
			    return;
            }

            Class endpointClass = ClassForName.lookupClass_default(endpointClassName); 
            ServiceEndpoint e = (ServiceEndpoint) endpointClass.newInstance();
            // Each endpoint reads its own settings from the same parser before the loop looks for
            // the next endpoint.class.
            e.initialize(parser);
            eps.addElement(e);
		}
	}

    /**
	 * Load the environment properties from the environment group.
     */

    protected void loadEnvironment(ParameterReferenceParser parser) throws ParameterFormatException {
	if (! parser.startGroup(environmentGroupName()))
	    return;


	environment = parser.properties(environmentGroupName());

    }
    public void loadPipeline(ParameterReferenceParser parser) throws Exception {
		 
		if (!parser.startGroup(pipelineGroupName())) {
			return;
		}

        pipeline = (new PipelineDefinition(parser)).create();
	}

    /**
	 * Load the service parameters from the service group.
     */
    protected void loadServiceParameters(
                                        ParameterReferenceParser parser,
                                        Context ctx) throws Exception {                                       
	if (! parser.startGroup(serverGroupName()))
	    return;
	

    ExProperties props = parser.properties(serverGroupName());
    serviceClassName      = props.getProperty( "service.class" );
    servletManagerClassName = props.getProperty( "service.servletManager.class", DEFAULT_SERVLET_CLASS );
    name        = props.getProperty( "service.name" );
    description = props.getProperty( "service.description" );
    version     = props.getProperty( "service.version" );
    vendor      = props.getProperty( "service.vendor" );
    group       = props.getProperty( "service.group" );

    root        = props.getProperty( "service.root" );
    trace       = props.getProperty( "service.trace" );
    
    String paths = props.getProperty("service.servlet.contexts");
    // The list is split on commas, e.g. "/a,/b" gives two paths. If the property is absent, the
    // paths stay null.
    if (paths != null) { // no servlet contexts configured otherwise
        servletContextPaths = TypeUtil.stringToArray(paths, ",");
    }

    errorLog     = getStreamable (ctx, props.getProperty("service.error.log"));
    // The level is 0 when the key is missing.
    errorLogLevel = props.getProperty("service.error.log.level", 0);
    eventLog     = getStreamable (ctx, props.getProperty("service.event.log"));
    eventLogLevel = props.getProperty("service.event.log.level", 0);
	
    // The summary is built only while tracing is on. It reads like "  class=X  name=Y ..." after a
    // header line.
    if (tracer().isTracing()) {	    
        String lineSep = System.getProperty("line.separator") + " ";
    	String sep     = "  ";
    	StringBuffer sb = new StringBuffer(500);
    	sb.append( sep ).append("class")  .append("=").append(serviceClassName);
    	sb.append( sep ).append("name") .append("=").append(name);
    	sb.append( sep ).append("description") .append("=").append(description);
    	sb.append( sep ).append("version")          .append("=").append(version);
    	sb.append( sep ).append("vendor")           .append("=").append(vendor);
    	sb.append( sep ).append("group")            .append("=").append(group);
    	sb.append( sep ).append("root")             .append("=").append(root);
    	sb.append( sep ).append("trace")            .append("=").append(trace);
    	tracer().trace(lineSep +  getName() + ": Load:" + lineSep + sb.toString());
    }
    }
    public static String pipelineGroupName()     {return GROUP_NAMES[2]; }
    public static String serverGroupName()       {return GROUP_NAMES[0]; }
    public static String servletGroupName()      {return GROUP_NAMES[4]; }
    public  String toString () {
        return getClass().getName() + " for " + this.serviceClassName + " <" + name + ">";
    }

	/**
	 * Created lazily on first use.
	 */
	private ServerTracer tracer() {
		if(tracer==null)
		    tracer = new ServerTracer(getClass().getName());		
		return tracer;
	}
}
