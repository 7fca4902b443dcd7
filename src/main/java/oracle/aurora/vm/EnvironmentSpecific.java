package oracle.aurora.vm;

import java.net.URL;
import java.security.CodeSource;
import java.security.Permissions;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;
import java.util.Locale;

/**
 * This class delegates environment-specific VM support to an
 * 'EnvironmentSpecificImpl' class, loaded from the package named by the
 * oracle.aurora.vm.environment.name system property.  Without an
 * implementation the static methods fall back to default behavior.
 */
public abstract class EnvironmentSpecific 
{
  /**
   * Loaded lazily by impl(). It stays null when no implementation can be loaded or instantiated,
   * and the static methods then use their defaults.
   */
  private static EnvironmentSpecific impl;
  public static String environmentName;
  /**
   * A String marks "not yet computed". The first call stores the implementation's result, and a
   * null result is then kept for good.
   */
  private static Object theSecurityManager = "uninitialized";
  /**
   * "" marks "not yet computed". A null result is kept, while a "" result makes the next call ask
   * again.
   */
  private static String thebootstrapResourceClassPath = "";
  
  private static ClassLoader assignClassLoader(Class c) {
    return impl() == null ? null : impl.assignClassLoaderImpl(c);
  }
  
  protected ClassLoader assignClassLoaderImpl(Class c) {
    return null;
  }
  
  /* 
   * This method returns the bootstrap resource class path supplied by
   * the implementation.  Once a result other than "" is obtained, it is
   * kept for the rest of the session.
   */
  public static String bootstrapResourceClassPath() {
    if ("".equals(thebootstrapResourceClassPath)) { 
      thebootstrapResourceClassPath = impl() == null ? null : impl.bootstrapResourceClassPathImpl();
    }
    return thebootstrapResourceClassPath;
  } 

  protected abstract String bootstrapResourceClassPathImpl();
  
  public abstract CachedLocales cachedLocalesData();
  public abstract CachedLocales cachedLocalesData(String str);

   /**
    * Checking for determining if it should be okay to anon-define a class.
    */
  public static void checkClassDefinition(String className) {
    if (impl() != null) {
      impl.checkClassDefinitionImpl(className);
    }
  }
  
  /**
    * Checking for determining if it should be okay to anon-define a class.
    */
  protected void checkClassDefinitionImpl(String className) {
  }
    
  
  /**
   * This method returns the 'default' {@code ProtectionDomain} for use with 
   * classes when no better alternative is available.  The 'default' Protection
   * Domain is built with a {@code CodeSource} with that has no location or certificates, 
   * and {@code Permissions} with no permissions specified.
   * 
   * @return a newly instantiated empty {@code ProtectionDomain}.
   */
  public static ProtectionDomain defaultProtectionDomain()
  {
    // Reads the field rather than calling impl(), so this method never triggers loading the
    // implementation.
    if (impl == null)
    {
      // No location, no certificates and an empty Permissions, so the domain holds no permissions.
      CodeSource cs = new CodeSource((URL) null, (Certificate []) null);
      Permissions perms = new Permissions();
      return new ProtectionDomain(cs, perms);
    }
    return impl.defaultProtectionDomainImpl();
  }

  /**
   * This method instantiates a {@code ProtectionDomain} with a {@code CodeSource}
   * that has neither location nor certificates, and {@code Permissions} with no
   * permission specified.
   * 
   * @return a default, i.e., empty, {@code ProtectionDomain}.
   */
  protected ProtectionDomain defaultProtectionDomainImpl()
  {
    CodeSource cs = new CodeSource((URL) null, (Certificate []) null);
    Permissions perms = new Permissions();
    return new ProtectionDomain(cs, perms);
  }

  public static CachedLocales getCachedLocales()
  {
    return impl() == null ? null : impl.cachedLocalesData();
  }

  public static CachedLocales getCachedLocales(String str)
  {
    return impl() == null ? null : impl.cachedLocalesData(str);
  }
  
  /**
    * This method returns the default locale of the implementation.
    *
    * @return the default locale, or null if there is no implementation
    */
  public static Locale getDefaultLocale() {
    return impl() == null ? null : impl.getDefaultLocaleImpl();
  }
  
  protected Locale getDefaultLocaleImpl() {
    return null;
  }
  
  /**
   * This method returns the system class loader supplied by the implementation.
   * 
   * @return {@code ClassLoader} The system class loader, or null if there is no implementation. 
   */
  public static ClassLoader getSystemClassLoader() {
    return impl() == null ? null : impl.getSystemClassLoaderImpl();
  }
  
  
  /**
   * This method returns the system class loader; the default returns null.
   * 
   * @return {@code ClassLoader} The system class loader. 
   */
  protected ClassLoader getSystemClassLoaderImpl() {
    return null;
  }
  
  private static EnvironmentSpecific impl() {
    if (impl == null) {
      // Must be set before safeNewInstance, which builds the class name from it. For example, "x"
      // gives oracle.aurora.x.EnvironmentSpecificImpl.
      environmentName = System.getProperty("oracle.aurora.vm.environment.name", "oracle.aurora.vm.environment.name_PROPERTY_NOT_SET");
      impl = (EnvironmentSpecific)safeNewInstance("EnvironmentSpecificImpl"); // careful - this may cause reentry into this method
    }
    return impl;
  }
  
  public static IUHandle lookupIUHandle(String name, int type, Class forClass) {
    return impl() == null ? null : impl.lookupIUHandleImpl(name, type, forClass);
  }
  
  protected abstract IUHandle lookupIUHandleImpl(String name, int type, Class forClass);
  
  public static String normalizeFileEncoding(String s) {
     String result = s;
    if (impl() != null) {
      result = impl.normalizeFileEncodingImpl(s);
    }
    return result;
  }
  
  protected String normalizeFileEncodingImpl(String s) {
    return s;
  }
  
  private static Class safeForName(String name) {
    try {
      return Class.forName("oracle.aurora." + environmentName + "." + name);
    } catch (ClassNotFoundException e) {
      return null;
      }
    }
  
    private static Object safeNewInstance(String name) {
      Class c = safeForName(name);
      if (c != null) {
        try {
          // Needs an accessible no-argument constructor. Access and instantiation failures give
          // null.
          return c.newInstance();
        } catch (IllegalAccessException  e) {
                  // silently return null
        } catch (InstantiationException e) {
                  // silently return null
        }
    }
    return null;
  }
  
  public static SecurityManager securityManager() {
    if (theSecurityManager != null && theSecurityManager instanceof String) {
      theSecurityManager = impl() == null ? null : impl.securityManagerImpl();
    }
    return (SecurityManager) theSecurityManager;
  }

  protected abstract SecurityManager securityManagerImpl();
  
  public static void setDefaultLocale(Locale locale) {
    if (impl() != null) {
      impl.setDefaultLocaleImpl(locale);
    }
  }
  
    protected void setDefaultLocaleImpl(Locale locale) {
      // do nothing
    }
}
