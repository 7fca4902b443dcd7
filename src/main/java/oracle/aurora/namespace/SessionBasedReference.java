/*
 * Abstract JNDI Reference for namespace entries tied to a session. Subclasses supply the owner,
 * the three user-right lists, timestamps, update and the session identifier. This class adds
 * context and shared flags and turns itself into an object through NamingManager, which chooses
 * the object factory, such as SerializedObjectFactory, that builds the result. getParser reads the
 * address list stored in the reference.
 */
package oracle.aurora.namespace;

import com.sun.server.realm.User;

import java.util.Date;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.spi.NamingManager;

import oracle.aurora.mts.session.SessionIdentifier;
import oracle.aurora.namespace.util.ParameterReferenceParser;

public abstract class SessionBasedReference extends Reference
{
  /**
   * The Reference is built with a null class name, so getClassName returns null unless a subclass
   * overrides it.
   */
  protected SessionBasedReference()
      { super(null); }

  /**
   * Dereferences with no name, context or environment, so the chosen factory receives null for all
   * three.
   */
  public Object dereference ()
    throws Exception { return dereference(null,null,null); }

  public abstract User getOwner() throws NamingException;
  public abstract void setOwner(User owner) throws NamingException;
  public abstract User[] getReadRights() throws NamingException;
  public abstract void setReadRights(User[] rights) throws NamingException;
  public abstract User[] getWriteRights () throws NamingException;
  public abstract void setWriteRights(User[] rights) throws NamingException;
  public abstract User[] getExecuteRights() throws NamingException;
  public abstract void setExecuteRights(User[] rights) throws NamingException;
  public abstract Date getCreationTS() throws NamingException;
  public abstract Date getLastModified() throws NamingException;
  public abstract boolean check_owner() throws NamingException;
  public abstract boolean check_read_rights() throws NamingException;
  public abstract boolean check_write_rights() throws NamingException;
  public abstract boolean check_execute_rights() throws NamingException;

  public abstract void update() throws NamingException;

  public Object dereference(Name name, Context context, Hashtable env)
      throws Exception { return NamingManager.getObjectInstance(this,name,context,env); }

  /**
   * Has no setter here; subclasses assign it.
   */
  protected boolean isContext = false;

  public boolean isContext()
      { return isContext; }

  protected boolean shared = false;
  
  public boolean isShared()
      { return shared; }

  public void setShared(boolean shared)
      { this.shared = shared; }
  
  /**
   * Builds a new parser on each call from the reference's inherited address list, addrs.
   */
  public ParameterReferenceParser getParser()
      { return new ParameterReferenceParser(addrs); }

  public abstract SessionIdentifier sessionID();
}
