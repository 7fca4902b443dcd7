package oracle.aurora.namespace;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;

/**
 * An object published in the session namespace by a reference. The object
 * factories build it with its no-argument constructor and then let it
 * initialize itself from the reference it was found through.
 */
public interface PublishedObject
{
  public void initializePublishedObject(SessionBasedReference ref, Context ctxt, Name name,
					Hashtable env) throws Exception;
}
