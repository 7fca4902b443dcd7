/*
 * Remote directory context whose entries carry an owner, read, write and execute user lists,
 * creation and modification times, and a session identifier, matching the accessors on
 * SessionBasedReference. Names are parsed by the shared PARSER, which SessionInitialContext also
 * uses.
 */
package oracle.aurora.namespace;

import com.sun.server.realm.User;

import java.rmi.Remote;
import java.util.Date;

import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;

import oracle.aurora.mts.session.SessionIdentifier;

public interface SessionBasedContext extends DirContext, Remote 
{
  /**
   * One parser instance, created when the interface is initialized and shared by every
   * implementation and by SessionInitialContext.PARSER.
   */
  public static final SessionNameParser PARSER = new SessionNameParser();
  
  public Name parse (String name) throws NamingException;

  public User getOwner() throws NamingException;
  public void setOwner(User owner) throws NamingException;
  public User[] getReadRights() throws NamingException;
  public void setReadRights(User[] rights) throws NamingException;
  public User[] getWriteRights () throws NamingException;
  public void setWriteRights(User[] rights) throws NamingException;
  public User[] getExecuteRights() throws NamingException;
  public void setExecuteRights(User[] rights) throws NamingException;
  public Date getCreationTS() throws NamingException;
  public Date getLastModified() throws NamingException;
  public boolean check_owner() throws NamingException;
  public boolean check_read_rights() throws NamingException;
  public boolean check_write_rights() throws NamingException;
  public boolean check_execute_rights() throws NamingException;
  public SessionIdentifier sessionID();
}
