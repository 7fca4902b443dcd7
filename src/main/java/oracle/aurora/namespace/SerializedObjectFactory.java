/*
 * JNDI object factory that turns a SessionBasedReference into a working object. It loads the class
 * named by the reference and instantiates it with its no-argument constructor. It then passes the
 * reference, context, name and environment to the new instance's initializePublishedObject before
 * returning it.
 */
package oracle.aurora.namespace;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.spi.ObjectFactory;

import oracle.aurora.util.ClassForName;

public class SerializedObjectFactory implements ObjectFactory
{
  public Object getObjectInstance (Object obj, Name name, Context nameCtx,
				   Hashtable environment) throws Exception
    {
      SessionBasedReference ref = null;
      // A reference of any other type is reported as an ActivationException rather than a
      // ClassCastException.
      try { ref = (SessionBasedReference) obj;}
      catch (ClassCastException e)
	{ throw new ActivationException ("Must be SessionBasedReference");}

      String classname = ref.getClassName();
      Class theClass = ClassForName.lookupClass_default(classname);
      try
	{
	  PublishedObject published = (PublishedObject) theClass.newInstance();
	  published.initializePublishedObject(ref,nameCtx,name,environment);
	  return published;
	}
      catch (ClassCastException e)
	{ throw new ActivationException ("Not a PublishedObject");}
    }
}
