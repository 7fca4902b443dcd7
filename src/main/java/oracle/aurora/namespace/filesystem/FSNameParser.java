package oracle.aurora.namespace.filesystem;

import java.io.File;
import java.util.Properties;

import javax.naming.CompoundName;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingException;

/** FSNameParser parses file system paths: the components are read left
  * to right, separated by '/' or the platform's separator.  "/a/b" gives
  * the components "", "a" and "b"; "" gives an empty name.
  */
public class FSNameParser implements NameParser
{
  private static final Properties syntax = new Properties();
  static
    {
      syntax.put ("jndi.syntax.direction","left_to_right");
      syntax.put ("jndi.syntax.separator","/");
    }

  public Name parse(String name)
    throws NamingException
    { return new CompoundName (name.replace (File.separatorChar,'/'),syntax); }
}
