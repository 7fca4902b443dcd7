/*
 * Supplies the database-hosted side of the EnvironmentSpecific hooks: class loaders from
 * OracleClassLoader, schema-based protection domains and handle lookups, and locale handling tied
 * to the session's NLS settings. The default locale is read from the language and territory
 * DbmsJava reports. Setting the locale issues ALTER SESSION statements over the driver's default
 * connection. Both paths then copy the locale into the user.language and user.region system
 * properties through setLocaleProperties.
 */
package oracle.aurora.rdbms;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.ProtectionDomain;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;
import java.util.Properties;

import oracle.aurora.rdbms.security.SchemaProtectionDomain;
import oracle.aurora.security.JServerPermission;
import oracle.aurora.vm.CachedLocaleData;
import oracle.aurora.vm.CachedLocales;
import oracle.aurora.vm.EnvironmentSpecific;
import oracle.aurora.vm.IUHandle;
import oracle.gss.util.NLSLocale;
import oracle.jdbc.driver.OracleDriver;

/**
 * EnvironmentSpecificImpl is the "environment-specific" run-time class of the system.
 * This object holds the interface to all of the "environment specific"
 * functionality supported by the system.
 */
public class EnvironmentSpecificImpl extends EnvironmentSpecific
{
  protected ClassLoader assignClassLoaderImpl(Class c)
  { return OracleClassLoader.assignClassLoader(c); }

  protected String bootstrapResourceClassPathImpl()
  { return "jserver:/resource/dynamic/|jserver:/resource/schema/SYS/"; }

  public CachedLocales cachedLocalesData()
  { return new CachedLocaleData(); }

  public CachedLocales cachedLocalesData(String name)
  { return new CachedLocaleData(name); }

  protected void checkClassDefinitionImpl(String className)
  {
    // The check runs only when a security manager is installed. The permission name is
    // "LoadClassInPackage." plus the class name, for example "LoadClassInPackage.a.b.C" for class
    // a.b.C.
    SecurityManager sm = System.getSecurityManager();
    if (sm != null)
    {
      JServerPermission p =
        new JServerPermission("LoadClassInPackage." + className);
    
      sm.checkPermission(p);
    }
  }

  protected ProtectionDomain defaultProtectionDomainImpl()
  { return new SchemaProtectionDomain(Schema.publicSchema); }

  protected Locale getDefaultLocaleImpl() {
    // getLangAndTerr fills slot 0 with the language and slot 1 with the territory. Reading the
    // default locale also rewrites the locale system properties as a side effect.
    String[] LangAndTerr = new String[2];
    DbmsJava.getLangAndTerr(LangAndTerr);
    Locale defaultLocale = NLSLocale.getInstance().getJavaLocale(LangAndTerr[0],
	    LangAndTerr[1]);
    setLocaleProperties(defaultLocale);
    return defaultLocale;
  }

  protected ClassLoader getSystemClassLoaderImpl()
  { return OracleClassLoader.getSystemClassLoader(); }

  protected IUHandle lookupIUHandleImpl(String name, int type, Class forClass)
  {
    // Type codes 1, 2 and 3 map to SOURCE, CLASS and RESOURCE; any other code returns null without
    // a lookup.
    int ourType = 0;
    // map the IUHandle type onto the corresponding Handle type
    switch (type)
    {
      case 1 :
        ourType = Handle.SOURCE;
        break;
      case 2 :
        ourType = Handle.CLASS;
        break;
      case 3 :
        ourType = Handle.RESOURCE;
        break;
      default :
        return null;
    }
    // The schema that loaded forClass is searched first. The general lookup by name and type is
    // the fallback when forClass is null, not schema-loaded, or has no such handle.
    if (forClass != null)
    {
      ClassHandle h = ClassHandle.lookup(forClass);
      if (h != null)
      {
        Handle rh = Handle.lookup(name, h.schema(), ourType);
        if (rh != null)
          return rh;
      }
    }

    return Handle.lookup(name, ourType);
  }

  protected String normalizeFileEncodingImpl(String unnormalized)
  { return NLSLocale.getInstance().getJavaCharset(unnormalized); }

  protected SecurityManager securityManagerImpl()
  { return new SecurityManagerImpl(); }
  
  protected void setDefaultLocaleImpl(Locale locale) {
    NLSLocale nlslocale = NLSLocale.getInstance();
    Connection connection = null;
    Statement stmt = null;
    try {
      try {
	// The statement is closed in the inner finally; a SQLException from any step, including close,
	// reaches the outer catch.
	connection = new OracleDriver().defaultConnection();
	stmt = connection.createStatement();
	String lang = nlslocale.getNLSLanguage(locale);
	// A locale with no NLS language mapping skips this statement, and the territory below is
	// handled the same way on its own.
	if (lang != null) {
	  lang = "ALTER SESSION SET NLS_LANGUAGE = '" + lang + "'";
	  stmt.execute(lang);
	}
	String terr = nlslocale.getNLSTerritory(locale);
	if (terr != null) {
	  terr = "ALTER SESSION SET NLS_TERRITORY = '" + terr + "'";
	  stmt.execute(terr);
	}
      } finally {
	if (stmt != null) {
	  stmt.close();
	}
      }
    } catch (SQLException ex) {
      // The exception is printed and swallowed, so setLocaleProperties still runs and the Java
      // properties can differ from the session settings after a failure.
      ex.printStackTrace();
    }
    setLocaleProperties(locale);
  }

  private void setLocaleProperties(final Locale locale) {
    // System.getProperties is fetched inside doPrivileged, so the locale update does not depend on
    // the caller having property permissions. The returned Properties object is then changed
    // directly with put.
    Properties p = (Properties) AccessController.doPrivileged(
        new PrivilegedAction() {
	public Object run() {
	  return System.getProperties();	
	}
      });
    p.put("user.language", locale.getLanguage());
    // user.region takes the locale's country code.
    p.put("user.region", locale.getCountry());
  }
}
