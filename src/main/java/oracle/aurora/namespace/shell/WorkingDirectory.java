package oracle.aurora.namespace.shell;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;

/**
 * The shell's working directory: a context that resolves names relative to the current directory
 * ("." , "..", "~" and names from the root "/..." included).
 */
public interface WorkingDirectory extends Context {

  public void cd(String directory) throws NamingException;

  public void cd(Name name) throws NamingException;

  public Name home() throws NamingException;

  public Name last(Name name);

  public Name lead(Name name);

  public Context lookupParent(Name name) throws NamingException;

  public Name parse(String nameString) throws NamingException;

  public Name transform(Name source) throws NamingException;

  public Context wd();

  public Name wd_name();
}
