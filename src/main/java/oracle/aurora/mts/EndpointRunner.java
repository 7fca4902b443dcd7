package oracle.aurora.mts;

import java.io.IOException;
import java.net.Socket;

/**
* This is the run() method of the thread used to service the request at the
* <code>ServiceEndpoint</code> level. This part normally can be of two kinds:
*
* <ul>
* <li>accept on a shared thread</li>
* <li>handle a fully accepted connection</li>
* </ul>
*/

public abstract class EndpointRunner implements Runnable
{
	protected EndpointHandler endpointHandler;
	
	protected TcpEndpoint     endpoint;
	protected ServiceEndpoint serviceEndpoint;
	protected Service         service;
	
	protected EndpointRunner(Service service, ServiceEndpoint sep)
	{
		this.service = service;
		serviceEndpoint = sep;
	}
	
	/**
	* This is called by servicing threads, right after this worker has been
	* assigned a new socket.
	*/

	protected final void accept(Socket client) throws IOException
	{
		// The permission check runs before the endpoint and handler are replaced. If the client is
		// refused, both fields keep their previous values.
		SecurityManager security = System.getSecurityManager();
		
		if (security != null)
			security.checkAccept(client.getInetAddress().getHostAddress(),
				serviceEndpoint.getPort());
		
		// These fields are overwritten on each accept, and service() uses whichever pair was set
		// last.
		endpoint = service.createEndpoint(client);
		endpointHandler = serviceEndpoint.createEndpointHandler(service);
	}
	
	public abstract void run();
	
	/**
	* Handles the request on the accepted endpoint; on an I/O error the
	* endpoint is closed.
	*/

	protected final void service() throws IOException
	{
		// An IOException from the handler is not rethrown; the endpoint is closed instead. Only a
		// failure while closing reaches the caller.
		try {
			endpointHandler.handleRequest(endpoint);
		}
		
		catch (IOException e1) { try { endpoint.close(); } catch (IOException e2) { throw e2; } }
	}
}
