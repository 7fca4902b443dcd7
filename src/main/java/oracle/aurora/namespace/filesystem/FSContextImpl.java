package oracle.aurora.namespace.filesystem;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Array;
import java.util.Hashtable;

import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.ContextNotEmptyException;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NoPermissionException;
import javax.naming.NotContextException;
import javax.naming.OperationNotSupportedException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;

/** FSContextImpl is an implementation of FSContext that is useful on a wide
 *  variety of file systems.
 */
public class FSContextImpl implements FSContext,Referenceable
{
  /**
   * Handed unchanged to every context this one creates, so all of them share one table. May be
   * null until addToEnvironment.
   */
  protected Hashtable environment;
  protected File backingDirectory;

  /** Construct a new FSContextImpl bound to the given <code>File</code>
    * @param env the environment information to be used to construct
    *        new FSContextImpls
    * @param backingDirectory the <code>File</code> backing this
    *        <code>Context</code>
    */
  public FSContextImpl (Hashtable env,File backingDirectory)
    throws NamingException {
      environment = env;
      // Takes a new File built from the path. A null argument throws NullPointerException here.
      this.backingDirectory = new File(backingDirectory.toString());
  }

  /** Construct a new FSContextImpl bound to the given path
    * @param env the environment information to be used to construct
    *        new FSContextImpls
    * @param path the <code>String</code> path name backing this
    *        <code>Context</code>
    */
  public FSContextImpl (Hashtable env,String path)
    throws NamingException
    { this(env,new File(path)); }

  /**
   * Starts with no environment; addToEnvironment creates one on first use.
   */
  public FSContextImpl (File backingDirectory)
    throws NamingException
    { this ((Hashtable)null,backingDirectory); }

  public FSContextImpl (String backingDirectory)
    throws NamingException
    { this ((Hashtable)null,new File(backingDirectory)); }

  /** Add a binding to the naming environment for the
    *  <code>FSContextImpl</code>
    * @param name the name to use for the environment parameter
    * @param value the value of the environment parameter
    */
  public Object addToEnvironment(String name,Object value)
    throws NamingException {
      // Created lazily so contexts built without an environment can still take entries. Returns
      // the previous value or null, and Hashtable rejects a null name or value.
      if (environment==null)
	environment = new Hashtable(11,0.75f);

      return (environment.put (name,value));
  }

  public void bind(String name, Object object)
    throws NamingException
    { bind(FSContext.parser.parse(name),object); }

  /** always throws <code>OperationNotSupportedException</code> since
    * only <code>File</code> backed bindings are supported
    * @param name the name to bind the object to
    * @param object the object to bind
    * @exception OperationNotSupportedException always thrown
    */
  public void bind(Name name,Object object)
    throws NamingException
    { throw new OperationNotSupportedException ("can't bind arbitrary objects in an FSContext"); }

  /** a convenience function that throws a
    * <code>NoPermissionException</code> if the file or directory may not
    * be read
    * @param file the file to check reading permissions on
    * @exception NoPermissionException thrown if the file cannot be read
    */
  protected void checkCanRead(File file)
    throws NamingException {
      try
	{
	  // A SecurityException is reported the same way as an unreadable file.
	  if (!file.canRead())
	    throw new NoPermissionException (file.getName());
	}
      catch (SecurityException se) { throw new NoPermissionException (file.getName()); }
  }

  /** a convenience function that throws a
    * <code>NoPermissionException</code> if the file or directory may not
    * be written to
    * @param file the file to check writing permissions on
    * @exception NoPermissionException thrown if the file cannot be written
    */
  protected void checkCanWrite(File file)
    throws NamingException {
      // A SecurityException from any of these checks becomes NoPermissionException on the file's
      // name.
      try
	{
	  //for paths that don't exist yet, check the parent directory, since
	  //that is the thing which might be unwritable
	  if (file.isDirectory() || file.exists())
	    {
	      if (!file.canWrite())
		throw new NoPermissionException (file.getName());
	    }
	  else
	    {
	      File parent = new File (file.getParent());
	      if (!parent.canWrite())
		throw new NoPermissionException (parent.getName());
	    }
	}
      catch (SecurityException se) { throw new NoPermissionException (file.getName()); }
    }

  /** a convenience function that throws a
    * <code>ContextNotEmptyException</code> if the directory contains
    * entries
    * @param file the directory to check for emptiness
    * @exception ContextNotEmptyException thrown if the directory is
    *            not empty
    */
  protected void checkContextEmpty(File file)
    throws NamingException
    { if (Array.getLength(file.list()) != 0)
	throw new ContextNotEmptyException (file.getName()); }

  /** a convenience function that throws a
    * <code>NameAlreadyBoundException</code> if the file already
    * exists.
    * @param file the file to check for existence
    * @exception NameAlreadyBoundException thrown if the file exists
    */
  protected void checkDoesntExist(File file)
    throws NamingException
    {
      if (file.exists()) throw new NameAlreadyBoundException (file.getName());
    }

  /** a convenience function that throws a
    * <code>NameNotFoundException</code> if the file does not already
    * exists.
    * @param file the file to check for existence
    * @exception NameNotFoundException thrown if the file does not exist
    */
  protected void checkExists (File file)
    throws NamingException
    {
      if (!file.exists()) throw new NameNotFoundException (file.getName());
    }

  /** a convenience function that throws a <code>NotContextException</code>
    * if the given file is not a directory
    * @param file the file to check
    * @exception NotContextException thrown if the file is not a directory
    */
  protected void checkIsDirectory(File file)
    throws NamingException {
      // Existence is checked first, so a missing path gives NameNotFoundException rather than
      // NotContextException.
      checkExists (file);
      if (!file.isDirectory()) throw new NotContextException (file.getName());
    }

  /** a convenience function that throws a
    * <code>InvalidNameException</code> if the given name is
    * <code>null</code> or empty
    * @param name the name to check for emptiness
    * @exception InvalidNameException thrown if the name is
    *            <code>null</code> or empty
    */
  protected void checkNameNotEmpty (Name name)
    throws NamingException {
      if (name==null || name.isEmpty())
	throw new InvalidNameException ("Name must be non-empty");
  }

  /**
   * Drops both references only; nothing on disk changes.
   */
  public void close()
    throws NamingException
    { backingDirectory = null; environment = null; }

  public String composeName(String name,String prefix)
    throws NamingException
  {
    // Both strings are parsed as CompositeName rather than with FSNameParser.
    Name fullname = composeName (new CompositeName (name),new CompositeName (prefix));
    return fullname.toString();
  }

  public Name composeName(Name name,Name prefix)
    throws NamingException
    {
      // Returns a clone of prefix with name's components appended after it, and modifies neither
      // argument. For example, name "a/b" and prefix "c" give "c/a/b".
      Name result = (Name) prefix.clone();
      result.addAll(name);
      return result;
  }

  /** a convenience function for creating a new <code>Context</code> bound to
    * the given <code>File</code>
    * @param file the <code>File</code> to back the <code>Context</code>
    * @exception NamingException thrown if something goes wrong
    */	
  protected Context createContext (File file)
    throws NamingException
    { return new FSContextImpl(environment,file); }

  public Context createSubcontext(String name)
    throws NamingException
    { return createSubcontext(FSContext.parser.parse(name)); }

  /** create a new <code>FSContextImpl</code> when the target file is
    * available for creation
    * @param name the name of the new context
    * @exception NameAlreadyBoundException generated if the file already
    *            exists
    * @exception NoPermissionException generated if the current user may not
    *            write to the file system
    */
  public Context createSubcontext(Name name)
    throws NamingException {
      boolean createdOK = false;
      // Components joined by '/' are converted to the platform separator, so "a/b" becomes a\b on
      // Windows.
      File file = getFile (name);

      // An existing file or directory gives NameAlreadyBoundException before anything is created.
      checkDoesntExist (file);
      checkCanWrite (new File(file.getParent())); //check containing directory

      // mkdir creates only the last component, so a missing intermediate directory makes it return
      // false. A SecurityException becomes NoPermissionException.
      try { createdOK = file.mkdir(); }
      catch (Exception e) { generateNamingException (e,name.toString()); }

      if (!createdOK)
	throw new NamingException (name + ": couldn't create subcontext for an unkown reason");

      // The new context shares this context's environment table.
      return createContext (file);
  }

  public void destroySubcontext(String name)
    throws NamingException
    { destroySubcontext(FSContext.parser.parse(name)); }

  /** destroy the directory underlying the named
   *  <code>Context</code> when it exists and is empty
   * @param name the name to destroy
   * @exception NamingException generated if something goes wrong
   */
  public void destroySubcontext(Name name)
    throws NamingException {
      boolean destroyedOK = false;
      // An empty name resolves to this context's own directory, so it is refused.
      checkNameNotEmpty (name);
      File file = getFile(name);

      // Checked in order: exists and is a directory, is empty, then is writable. Each failure
      // raises its own NamingException subclass.
      checkIsDirectory (file);
      checkContextEmpty (file);
      checkCanWrite (file);

      try { destroyedOK = file.delete(); }
      catch (Exception e) { generateNamingException (e,name.toString()); }

      if (!destroyedOK)
	throw new NamingException (name + ": couldn't destroy the subcontext for an unkown reason");
    }

  /** convert the given exception into a <code>NamingException</code> if it
    * is not already one
    * @param e the exception to convert to a <code>NamingException</code>
    * @exception NamingException the newly generated <code>NamingException</code>
    */
  protected static void generateNamingException(Exception e)
    throws NamingException
    { generateNamingException (e,null); }

  /** convert the given exception into a <code>NamingException</code> if it
    * is not already one
    * @param name the name of the object generating the Exception
    * @param e the exception to convert to a <code>NamingException</code>
    * @exception NamingException the newly generated <code>NamingException</code>
    */
  protected static void generateNamingException(Exception e,String name)
    throws NamingException {
      // A NamingException is rethrown as is. SecurityException maps to NoPermissionException,
      // FileNotFoundException to NameNotFoundException, and anything else to a plain
      // NamingException. The original is kept as root cause, and name may be null. This method
      // always throws.
      if (e instanceof NamingException)
	throw (NamingException)e;

      NamingException ne;
      if (e instanceof SecurityException)
	ne = new NoPermissionException (name);
      else if (e instanceof FileNotFoundException)
	ne = new NameNotFoundException (name);
      else
	ne = new NamingException (name);

      ne.setRootCause (e);
      throw ne;
  }

  /** retreive the <code>File</code> that is backing this
    * <code>FSContextImpl</code>
    * @return the <code>File</code> backing this <code>Context</code>
    */
  public File getBackingDirectory()
    { return backingDirectory; }

  /** retreive the classname used to make new <code>FSContextImpls</code>
    */
  protected String getClassName()
    { return FSContextImpl.class.getName(); }

  /**
   * Returns the live table rather than a copy. It is null when no environment was given or added.
   */
  public Hashtable getEnvironment()
    throws NamingException
    { return environment; }

  /** retreive the name of the factory that generates
    * <code>FSContextImpls</code>
    */
  protected String getFactoryName()
    { return FSContextFactory.class.getName(); }

  /** a convenience function for constructing a file given the supplied
    * <code>String</code> 
    * @param name the name of the file
    */
  protected File getFile (String name)
    { return new File (backingDirectory,name); }

  /** a convenience function for constructing a file given the supplied
    * <code>Name</code>
    * @param name the name of the file
    */
  protected File getFile (Name name)
    { return new File (backingDirectory,name.toString().replace('/',File.separatorChar)); }

  /** unimplemented */
  public String getNameInNamespace()
    throws NamingException
    { throw new OperationNotSupportedException ("Cannot retreive full name"); }

  public NameParser getNameParser(String name)
    throws NamingException
    { return FSContext.parser; }

  public NameParser getNameParser(Name name)
    throws NamingException
    { return FSContext.parser; }

  /** generate the <code>Reference</code> to this <code>Context</code>
    * from the absolute path of its backing directory
    */
  public Reference getReference()
    {
      // Backslashes become '/', so C:\x\y is stored as C:/x/y under the URL_ADDR_TYPE address.
      StringRefAddr addr = new StringRefAddr (URL_ADDR_TYPE,backingDirectory.getAbsolutePath().replace('\\','/'));
      // Class and factory names come from lazily cached Class objects. If either class cannot be
      // loaded, NoClassDefFoundError is thrown.
      return new Reference (getClassName(),addr,getFactoryName(),null);
  }

  /**
   * Lists the backing directory with no existence or read check, unlike list(Name).
   */
  public NamingEnumeration list()
    throws NamingException
    { return new FileNameClassEnumeration(this,backingDirectory); }

  public NamingEnumeration list(String name)
    throws NamingException
    { return list(FSContext.parser.parse(name)); }

  /** provide an enumeration of all files in a given directory
    * @param name the directory, relative to the base directory of this
    *        <code>FSContextImpl</code>
    */
  public NamingEnumeration list (Name name)
    throws NamingException {
      // An empty name resolves to the backing directory itself.
      File file = getFile (name);

      // Must exist, be a directory and be readable, in that order.
      checkIsDirectory (file);
      checkCanRead (file);

      return new FileNameClassEnumeration(this,file);
  }

  public NamingEnumeration listBindings(String name)
    throws NamingException
    { return listBindings(FSContext.parser.parse(name)); }

  /** returns an enumeration of bindings to the files in a given directory
    * @param name the name of the file whose bindings to be enumerated
    */
  public NamingEnumeration listBindings (Name name)
    throws NamingException {
      File file = getFile (name);

      // Same checks and order as list(Name).
      checkIsDirectory (file);
      checkCanRead (file);
      return new FileBindingEnumeration (this,file);
  }

  public Object lookup(String name)
    throws NamingException
    { return lookup(FSContext.parser.parse(name)); }

  /** resolve the supplied <code>Name</code> to a file or context.
    * Contexts are automatically created from the indicated directory
    * path and returned.
    * @param name the <code>Name</code> to resolve 
    */
  public Object lookup (Name name)
    throws NamingException {
      File file = getFile (name);
      Object answer;

      // No existence check: a missing path comes back as a File, not an error. Each lookup of a
      // directory builds a fresh context.
      if (file.isDirectory())
	answer = createContext (file);
      else
	answer = file;

      return answer;
  }

  public Object lookupLink(String name)
    throws NamingException
    { return lookupLink(FSContext.parser.parse(name)); }

  /** links are not supported; behaves like <code>lookup</code> */
  public Object lookupLink (Name name)
    throws NamingException
    { return lookup (name); }

  public void rebind(String name,Object object)
    throws NamingException
    { rebind(FSContext.parser.parse(name),object); }

  /** always throws <code>OperationNotSupportedException</code> since
    * only <code>File</code> backed bindings are supported
    * @param name the name
    * @param object the object to rebind
    * @exception OperationNotSupportedException always thrown
    */
  public void rebind (Name name,Object object)
    throws NamingException
    { throw new OperationNotSupportedException ("can't bind arbitrary objects in an FSContext"); }

  public Object removeFromEnvironment(String name)
    throws NamingException {
      if (environment == null)
	return null;
      else
	return environment.remove (name);
  }

  public void rename(String name,String newname)
    throws NamingException
    { rename(FSContext.parser.parse(name),FSContext.parser.parse(newname)); }

  public void rename(Name name,Name newname)
    throws NamingException {
      boolean renamedOK = false;
      // Empty names are rejected, so the backing directory itself can be neither source nor
      // target.
      checkNameNotEmpty(name);
      checkNameNotEmpty(newname);
      File file = getFile(name);

      checkExists (file);
      checkDoesntExist (getFile(newname));

      // renameTo reports most failures only by returning false, which ends in a generic
      // NamingException.
      try { renamedOK = file.renameTo (getFile(newname));}
      catch (Exception e) { generateNamingException (e); }

      if (!renamedOK)
	throw new NamingException (name + ": couldn't rename the subcontext for an unkown reason");
    }

  public void unbind(String name)
    throws NamingException
    { unbind(FSContext.parser.parse(name)); }

  /** always throws <code>OperationNotSupportedException</code> since
    * unbinding has no effect on a file-backed <code>Context</code>
    * @param name the name to unbind
    * @exception OperationNotSupportedException always thrown
    */
  public void unbind(Name name)
    throws NamingException { throw new OperationNotSupportedException ("use destroySubcontext"); }

  /**
   * Address type written by getReference; whatever reads the Reference must look up this type.
   */
  public static final String URL_ADDR_TYPE = "FSContextURL";

  static Class jndiFSContextClass; // for reflection
  static Class jndiFSContextFactoryClass; // for reflection
  private static final boolean debug = false;
}
