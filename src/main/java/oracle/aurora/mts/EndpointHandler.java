package oracle.aurora.mts;

import java.io.IOException;

/**
 * EndpointRunner.accept obtains a new handler for every accepted connection through
 * ServiceEndpoint.createEndpointHandler.
 */
public interface EndpointHandler
{
	/**
	* This method is called to handle a service request. It blocks until the
	* request has been handled or if the session disconnects.
	*
	* @throws IOException if there is any exception when reading or writing
	* to the connection.
	*/
	
	void handleRequest(TcpEndpoint endpoint) throws IOException;
	
	/**
	* Initializes the connection handler.
	*
	* @param service the connection broker (configuration)
	* @param se the service endpoint
	*/
	
	void init(Service service, ServiceEndpoint se);
}
