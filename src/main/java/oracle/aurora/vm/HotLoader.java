/*
 * Prepares VM state ahead of a class save and then hands the class to a native saver. initSystem
 * runs once and, for every available locale, preloads calendar, collation, number and date-format
 * data, then writes the cached locale tables for that locale through CachedLocaleData.saveAll.
 * save(OracleString) turns a path-like name into a class name, sets the saving flag, runs
 * initSystem, loads the class and passes it to save(Class). isIniting lets CachedLocaleData skip
 * shared-data lookups while preloading runs.
 */
package oracle.aurora.vm;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamField;
import java.io.Serializable;
import java.security.NoSuchAlgorithmException;
import java.text.Collator;
import java.text.DateFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Locale;

import oracle.OracleString;
import oracle.aurora.security.JServerPermission;
import oracle.gss.util.NLSLocale;

import sun.security.x509.AlgorithmId;

public class HotLoader
{
  /**
   * saving is true only while save(OracleString) runs; inited is set only after initSystem
   * finishes without an exception, so a failed run is repeated on the next call.
   */
  private static boolean saving, inited = false;
  private static boolean initing = false;

  private HotLoader() {}
 
  public static boolean inSave() { return saving; }

  // Preloads NLSLocale lookup data; currently not called.
  private static void initNLSLocale() {
    NLSLocale nlsloc = NLSLocale.getInstance();
    nlsloc.getJavaLanguage("");  
    nlsloc.getJavaTerritory("");
    nlsloc.enumNLSLocales();
    nlsloc.enumJavaLocales();
    nlsloc.enumNLSCharsets();
    nlsloc.enumJavaCharsets();
    nlsloc.getNLSLanguage(Locale.getDefault());
    nlsloc.getNLSLanguage("");
    nlsloc.getNLSTerritory(""); 
  }
  
  public static void initObjectStreamField() {
    // Writes a Loser to a byte array and reads it back, so its custom readObject and
    // serialPersistentFields are exercised; any failure is printed, not thrown.
    HotLoader.Loser loser = new HotLoader.Loser();
    try {
      ByteArrayOutputStream ostream = new ByteArrayOutputStream();
      ObjectOutputStream objos = new ObjectOutputStream(ostream);
      objos.writeObject(loser);
      objos.flush();
      ByteArrayInputStream istream = new ByteArrayInputStream(ostream.toByteArray());
      ObjectInputStream objis = new ObjectInputStream(istream);
      objis.readObject();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  public static void initSystem() 
  {
    if (inited)
      return;
    try { 
      // While this flag is set, CachedLocaleData.getRoot builds new tables instead of reading
      // existing shared data; the finally block clears it even when a step throws.
      initing = true;
      // Get a root ProtectionDomain.
      Class systemClass = HotLoader.class;
      systemClass.getProtectionDomain();
      
      Package.getPackages();
      
      // Get the available locales.
      Locale[] allLocales = Locale.getAvailableLocales();
      
      // For each available locale, cause Calendar, DateFormat,
      // DecimalFormatSymbols, Collator and NumberFormat to be preloaded
      // and cached.
      for (int i = 0; i < allLocales.length; ++i) {
     	 Locale aLocale = allLocales[i];
         Calendar.getInstance(aLocale);   
         Collator.getInstance(aLocale);   
         DecimalFormatSymbols dummySymbols = new DecimalFormatSymbols(aLocale);
         NumberFormat.getInstance(aLocale);   
         DateFormat.getDateTimeInstance(DateFormat.SHORT,    
                                        DateFormat.SHORT,
                                        aLocale);
         // Saves the tables cached for this locale as shared data and drops them from the cache,
         // after the calls above have had the chance to fill them.
         CachedLocaleData.saveAll(aLocale);                               
      }        	                         
        
      // Exercise ObjectStreamField serialization.
      initObjectStreamField();
         
      // Initialize AlgorithmId; the lookup is expected to fail.
      try {
    	  AlgorithmId.get("nosuchluck");
      } catch (NoSuchAlgorithmException ExceptionToBeIgnored) {
              /* Ignored */;
      }
      inited = true;
    }
    finally {
    	initing = false;
    }
    return;
  }     

  public static boolean isIniting()
 {
	  return initing;
 }
 
  public static boolean save(Class clazz)
  {
    // The permission check guards the native save0 call, and save(OracleString) also passes
    // through it.
    JServerPermission.check("HotLoader");
    return save0(clazz);
  }
  
  public static boolean save(OracleString clazzName)
  {
    boolean result;

    try {
      saving = true;
      initSystem();
      // Example: "java/util/Foo" becomes "java.util.Foo"; the second replace also covers the
      // platform file separator.
      String name = clazzName.toString().replace('/', '.');
      name = name.replace(File.separatorChar, '.');
      try {
        Class clazz = Class.forName(name);
        result = save(clazz);
      } catch (Exception e) {
        e.printStackTrace();
        result = false;
      }
    } finally {
      // If initSystem throws, the exception propagates, because only the class lookup and save are
      // caught, yet saving is still reset.
      saving = false;
    }
    return result;
  }
  
  private static native boolean save0(Class cl);
    
  /**
   * Serializable helper whose round trip exercises
   * {@code ObjectStreamField} and {@code ObjectInputStream.GetField}.
   */
  private static class Loser implements Serializable
  {
	  Loser() {}
    String loserString = "loser string";

    private void readObject (ObjectInputStream s) throws IOException, ClassNotFoundException
    {
      // Reads the one field declared in serialPersistentFields by name; the value is not used.
      ObjectInputStream.GetField getField = s.readFields();
      String stringLoser = (String) getField.get("loserString", null);
    }

    private static final ObjectStreamField[] serialPersistentFields = {
      new ObjectStreamField("loserString", String.class)};
  }
}
