package oracle.aurora.namespace;

import java.util.Properties;

import javax.naming.CompoundName;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingException;

/**
 * Parses the session namespace's names: components separated by "/", read left
 * to right. "/" gives one empty component (the root), "/a/b" gives "", "a",
 * "b", and "." , ".." and "~" stay components of their own.
 */
public class SessionNameParser implements NameParser
{
  private static final Properties syntax = new Properties();
  static
    {
      syntax.put("jndi.syntax.direction", "left_to_right");
      syntax.put("jndi.syntax.separator", "/");
    }

  public SessionNameParser() {}

  public Name parse (String name)
    throws NamingException { return new CompoundName(name, syntax); }
}
