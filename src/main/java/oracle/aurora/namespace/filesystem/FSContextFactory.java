package oracle.aurora.namespace.filesystem;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

/** FSContextFactory makes the <code>FSContextImpl</code> a
  * <code>Reference</code> from <code>FSContextImpl.getReference</code>
  * stands for: a context on the directory its
  * <code>FSContextImpl.URL_ADDR_TYPE</code> address names.
  */
public class FSContextFactory implements ObjectFactory
{
  /** @return the context, or null when <code>obj</code> is not a
    *         <code>Reference</code> with a directory address
    */
  public Object getObjectInstance (Object obj,Name name,Context nameCtx,Hashtable environment)
    throws Exception {
      if (!(obj instanceof Reference))
	return null;
      RefAddr addr = ((Reference)obj).get (FSContextImpl.URL_ADDR_TYPE);
      if (addr == null)
	return null;
      return new FSContextImpl (environment,(String)addr.getContent());
  }
}
