/*
 * JNDI object factory that loads the class named by a SessionBasedReference, creates it through
 * its no-argument constructor, and initializes it as a PublishedObject with the reference,
 * context, name and environment.
 */
package oracle.aurora.namespace;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.spi.ObjectFactory;

import oracle.aurora.util.ClassForName;

public class SymbolicLinkFactory implements ObjectFactory
{
  public Object getObjectInstance (Object obj, Name name, Context nameCtx,
				   Hashtable environment) throws Exception
    {
      SessionBasedReference ref = null;
      try { ref = (SessionBasedReference) obj;}
      catch (ClassCastException e)
	{ throw new ActivationException ("Must be SessionBasedReference");}

      String classname = ref.getClassName();
      Class theClass = ClassForName.lookupClass_default(classname);
      try
	{
	  // A class that does not implement PublishedObject is reported as an ActivationException.
	  PublishedObject published = (PublishedObject) theClass.newInstance();
	  published.initializePublishedObject(ref,nameCtx,name,environment);
	  return published;
	}
      catch (ClassCastException e)
	{ throw new ActivationException ("Not a PublishedObject");}
    }
}
