/*
 * Wraps one accepted socket in the EndpointRunner model. The constructor binds the service and
 * endpoint and accepts the connection. run services a request only when input is waiting, and
 * closes the endpoint on a negative available count or any exception.
 */
package oracle.aurora.mts.rdbms;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

import oracle.aurora.mts.EndpointRunner;
import oracle.aurora.mts.Service;
import oracle.aurora.mts.ServiceEndpoint;

/*
 * MtsEndpointRunner is a simple wrapper for the EndpointRunner model
 * provided by the superclass.
 */

public class MtsEndpointRunner extends EndpointRunner {

  protected MtsEndpointRunner(Service service,
			      ServiceEndpoint sep,
			      Socket connection)
      throws IOException {

      super(service, sep);
      accept(connection);

  }

  public void run() {

      try {
	  InputStream is=endpoint.getInputStream();
	  // Zero available bytes does nothing and leaves the endpoint open.
	  int available=is.available();
 
	  if (available > 0) service();
	  else if (available < 0) {
	      endpoint.close();
	  }
      } catch(Exception e) {
	  try {
	      endpoint.close();
	  } catch (IOException ie) { }
      }

  }

}
