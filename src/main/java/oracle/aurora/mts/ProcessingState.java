package oracle.aurora.mts;

import com.sun.server.util.LocalStringManagerImpl;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * The ProcessingState class maintains request state information for a
 * request that is being handled by a ProcessingSupport object.  Note that
 * any data maintained across multiple requests should <b>never</b> be stored
 * in a ProcessingState object -- any state that must be maintained across
 * requests should instead be maintained in one or more ProcessingStage
 * objects.
 */

public class ProcessingState implements Cloneable
{
	private Service service = null;
	
	private ServletRequest     servletRequest  = null;		 // Request & Response
	private ServletResponse    servletResponse = null;
	private boolean            isAfter         = false;
	private ProcessingStage[]  pipeline        = null;		// instances of ProcessingStage class
	private Servlet            targetServlet   = null;
	private String 	           targetServletName = null;
	private Exception          targetServletException = null;
	private Servlet[]          preFilters      = null;
	private int                preFiltersLength  = 0;
	private Servlet[]          postFilters     = null;
	private int 	           postFiltersLength = 0;
	private PipelineExceptions pipelineExceptions = null;
	
	/**
	* Add postfilter request for servlet String.
	* @exception InternalError Servlet String not found.
	*/
	
	public void addPostFilter(String filterName)
	{
		// Any failure, whether looking up the servlet or adding it, is rethrown as InternalError
		// carrying the name and the cause.
		try {
			Servlet s = service.getServlet(filterName);
			addPostFilter(s);
		} catch (Exception se) {
			throw new InternalError(ls().getLocalString("ps.getservlet", ("Can't find filter: servlet {0} : {1}"), new Object[] {filterName, se}));
		}
	}
	
	/**
	 * Add postfilter request for servlet
	 *
	 * @exception InternalError Can't add filter after target servlet processing
	 */
	
	public void addPostFilter(Servlet filter)
	{
		// Post-filters are refused once the target servlet has started, because isAfter is set
		// before it runs.
		if (isAfter)
			throw new InternalError(ls().getLocalString("ps.aftertarget",
				("Can't add after filter: servlet {0} already executed."), new Object[] {targetServlet}));

		// The filter arrays come from setService. Growth matches PipelineExceptions: on the 16th
		// filter, 16 slots become 32.
		if (postFiltersLength+1 >= postFilters.length) {
			Servlet[] filters = new Servlet[postFilters.length<<1];
			System.arraycopy(postFilters, 0, filters, 0, postFilters.length);
			postFilters = filters;
		}
		
		postFilters[postFiltersLength++] = filter;
	}
	
	/**
	 * Add prefilter request for servlet String.
	 *
	 * @exception InternalError Servlet String not found.
	 */

	public void addPreFilter(String filterName)
	{
		try {
			Servlet s = service.getServlet(filterName);
			addPreFilter(s);
		} catch (Exception se) {
			throw new InternalError(ls().getLocalString("ps.getservlet",
				("Can't find filter: servlet {0} : {1}"), new Object[] {filterName, se}));
		}
	}

	/**
	 * Add prefilter request for servlet
	 *
	 * @exception IllegalAccessError Can't add filter after target servlet processing
	 */
	
	public void addPreFilter(Servlet filter)
	{
		// This is the same cutoff as for post-filters, but it raises IllegalAccessError.
		if (isAfter)
			throw new IllegalAccessError(ls().getLocalString("ps.reqdone",
				("Request already executed.")));

		if (preFiltersLength+1 >= preFilters.length) {
			Servlet[] filters = new Servlet[preFilters.length<<1];
			System.arraycopy(preFilters, 0, filters, 0, preFilters.length);
			preFilters = filters;
		}
		
		preFilters[preFiltersLength++] = filter;
	}

	/**
	 * Returns the clone of this ProcessingState.
	 *
	 * @exception InternalError clone not supported
	 */
	public Object clone(EndpointHandler handler)
	{
		ProcessingState theClone = null;
		
		try {
			// The copy is shallow, so service and the filter arrays are shared with the original.
			// Only the exception stack is new.
			theClone = (ProcessingState) super.clone();
			theClone.pipelineExceptions = new PipelineExceptions();
		} catch (CloneNotSupportedException cnse) {
			throw new InternalError(ls().getLocalString("ps.noclone", ("Clone not supported.")));
		}
		
		return theClone;
	}
	
	/**
	 * Executes an initialized request
	 */
	public void execute(ProcessingStage stage)
		throws ServletException, IOException
	{
		try {
			// Steps run as pre-filters, target servlet, then post-filters. A ServletException at
			// any step skips the steps after it.
			invokeBeforeFilters();
			try {
				invokeTargetServlet();
			} catch (InstantiationException ex) {
				throw new ServletException(ls().getLocalString("ps.insterror", "Unable to instantiate servlet {0}", new Object[] {targetServlet}), ex);
			}
			invokeAfterFilters();
		} catch (ServletException se) {
			// A ServletException is logged along with its root cause, recorded on the exception
			// stack, and rethrown.
			se.printStackTrace();
			Throwable thr = se.getRootCause();
			if (thr != null) {
				System.err.println("-- Root Cause of exception " + se);
				thr.printStackTrace();
			}

			if (stage != null)
				pipelineExceptions.pushException(stage, se);
			else
				pipelineExceptions.pushException(se);

			throw se;
		} catch (IOException ex) {
			// An IOException is logged and recorded but not rethrown. The caller sees a normal
			// return and must inspect getPipelineExceptions().
			ex.printStackTrace();
			if (stage != null)
				pipelineExceptions.pushException(stage, ex);
			else
				pipelineExceptions.pushException(ex);
		}
	}

	/**
	 * Returns all exceptions thrown during this request...
	 */
	
	public PipelineExceptions getPipelineExceptions()
	{
		return pipelineExceptions;
	}
	
	/**
	 * Returns the current request for this request.
	 */
	public ServletRequest getRequest()
	{
		return servletRequest;
	}

	/**
	 * Returns the current response for this request.
	 */
	public ServletResponse getResponse()
	{
		return servletResponse;
	}

	/**
	 * Returns the service.
	 */
	public Service getService()
	{
		return service;
	}

	/**
	 * Returns the resolved servlet.
	 */
	public Servlet getTargetServlet()
	{
		return targetServlet;
	}

	/**
	 * Returns the requested servlet.
	 */
	public String getTargetServletName()
	{
		return targetServletName;
	}

	/**
	 * Returns true if this request is after target servlet processing.
	 */
	public boolean hasBeenExecuted()
	{
		return isAfter;
	}

	/**
	 * Returns true if this request has been resolved.
	 */
	public boolean hasBeenResolved()
	{
		// Resolution depends only on the name, so a request still counts as resolved when its
		// servlet is null.
		return targetServletName != null;
	}

	/**
	 * Invokes the postfilter servlets.
	 */

	protected void invokeAfterFilters() throws ServletException, IOException
	{
		for (int i = 0; i < postFiltersLength; i++)
			postFilters[i].service(servletRequest, servletResponse);
	}

	/**
	 * Invokes the prefilter servlets.
	 */
	
	protected void invokeBeforeFilters() throws ServletException, IOException
	{
		for (int i = 0; i < preFiltersLength; i++)
			preFilters[i].service(servletRequest, servletResponse);
	}

	/**
	 * Invokes the resolved servlet.
	 * @ensure request has been resolved.
	 * @exception ServletException servlet exception
	 * @exception IOException io exception
	 */
	
	protected void invokeTargetServlet() throws InstantiationException, ServletException, IOException
	{
		if (!hasBeenResolved())
			throw new ServletException(ls().getLocalString("ps.unresolved",
				("Unresolved request: no target servlet.")));

		// This is set before the servlet runs. Even if the servlet throws, no more filters can be
		// added and hasBeenExecuted() returns true.
		isAfter = true;
		
		// With no servlet, the stored exception is thrown as is if it is a ServletException or
		// InstantiationException. Otherwise, or with none (an unbound name), a new
		// ServletException tells of it.
		if (targetServlet != null)
			targetServlet.service(servletRequest, servletResponse);

		else if (targetServletException == null) // an unbound name
			throw new ServletException(ls().getLocalString("ps.insterror",
				"Unable to instantiate servlet {0} : {1}", new Object[] {targetServletName, null}));
		else // something went wrong...
			try { throw (ServletException) targetServletException; }
			
			catch (ClassCastException cce1) {
				try { throw (InstantiationException) targetServletException; }
				catch (ClassCastException cce2) {
					throw new ServletException(ls().getLocalString("ps.insterror",
						"Unable to instantiate servlet {0} : {1}",
						new Object[] {targetServletName, targetServletException}));
				}
			}
	}
	
	protected static LocalStringManagerImpl ls;
	
	protected static LocalStringManagerImpl ls()
	{
		// The string manager is created on first use and shared by all instances.
		if (ls == null) ls = new LocalStringManagerImpl(ProcessingState.class);

		return ls;
	}
	
	/**
	 * reinitializes the state for process().
	 */
	
	public void reset(ServletRequest servletRequest, ServletResponse servletResponse)
	{
		// Only the request and response are replaced; filters, target and exceptions carry over.
		this.servletRequest = servletRequest;
		this.servletResponse = servletResponse;
	}
	
	/**
	 * reinitializes the state for process().
	 */
	
	protected void reset(ProcessingStage[] pipeline,
		ServletRequest servletRequest, ServletResponse servletResponse)
	{
		// Counts, target and exception stack are cleared, while the filter arrays keep their
		// capacity.
		this.pipeline = pipeline;
		this.servletRequest = servletRequest;
		this.servletResponse = servletResponse;
		
		preFiltersLength  = 0;
		postFiltersLength = 0;
		isAfter = false;
		targetServlet = null;
		targetServletName = null;
		targetServletException = null;
		
		pipelineExceptions.reset();
	}
	
	public void setService(Service service)
	{
		this.service = service;
		// This must run before filters are added or a request executes. Calling it again discards
		// existing filters and exceptions.
		preFilters = new Servlet[16];
		postFilters = new Servlet[16];
		pipelineExceptions = new PipelineExceptions();
	}
	
	/**
	 * Sets the resolved servlet.
	 */

	public void setTargetServlet(String servletName, Servlet servlet, Exception exception)
	{
		targetServletName = servletName;
		targetServlet = servlet;
		// servlet may be null, in which case exception explains why the lookup failed.
		targetServletException = exception;
	}
	
	/**
	 * Returns the string representation of this ProcessingState.
	 */
	public String toString()
	{
		return getClass().getName() + " for " + service;
	}
}
