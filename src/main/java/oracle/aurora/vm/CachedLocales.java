package oracle.aurora.vm;

import java.util.Locale;

/**
 * A cache of locale-specific data, one value per locale, as the environment
 * hands it out through {@code EnvironmentSpecific.getCachedLocales}.
 */
public interface CachedLocales
{
  /**
   * Returns the value cached for the locale, or null if none.
   */
  Object get(Locale loc);

  /**
   * Caches a value for the locale and returns the one it replaces, or null.
   */
  Object put(Locale loc, Object obj);
}
