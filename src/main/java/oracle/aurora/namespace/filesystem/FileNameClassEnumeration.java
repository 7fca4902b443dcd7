package oracle.aurora.namespace.filesystem;

import java.io.File;
import java.util.NoSuchElementException;

import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

/** FileNameClassEnumeration names the entries of a directory: one
  * <code>NameClassPair</code> per entry, whose class is that of the
  * context a subdirectory is looked up as, or <code>java.io.File</code>.
  */
public class FileNameClassEnumeration implements NamingEnumeration
{
  protected FSContextImpl context;
  protected File directory;
  protected String[] entries;
  protected int next = 0;

  /** @param context the context the entries are looked up in
    * @param directory the directory to list
    */
  public FileNameClassEnumeration (FSContextImpl context,File directory)
    throws NamingException {
      this.context = context;
      this.directory = directory;
      entries = directory.list();
      if (entries == null)
	throw new NamingException (directory + ": couldn't list the directory");
  }

  /** the <code>File</code> of the next entry, which is consumed */
  protected File nextFile()
    {
      if (next >= entries.length)
	throw new NoSuchElementException();
      return new File (directory,entries[next++]);
    }

  public boolean hasMore()
    throws NamingException
    { return hasMoreElements(); }

  public boolean hasMoreElements()
    { return next < entries.length; }

  public Object next()
    throws NamingException
    { return nextElement(); }

  public Object nextElement()
    {
      File file = nextFile();
      return new NameClassPair (file.getName(),
				file.isDirectory() ? context.getClassName() : File.class.getName());
    }

  public void close()
    throws NamingException
    { next = entries.length; }
}
