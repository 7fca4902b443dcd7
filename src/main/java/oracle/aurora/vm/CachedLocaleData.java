package oracle.aurora.vm;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;

import oracle.aurora.rdbms.DbmsJava;
import oracle.aurora.rdbms.Handle;
import oracle.aurora.rdbms.Schema;
import oracle.aurora.rdbms.SharedDataHandle;

/**
 * Per-locale object cache keyed by the calling class name. The per-locale
 * tables are kept per schema owner (and optional prefix) and can be stored
 * in and dropped from shared data.
 */
public final class CachedLocaleData
implements CachedLocales
{
  /**
   * Name of the calling class; the key into the per-locale table.
   */
  private String name;

  /**
   * Interned owner/prefix identity that selects the per-locale tables.
   */
  private CLDSharedID sharedID;

  /**
   * The three fields below memoize the last table found: its locale, its shared id and the table
   * itself. get and put check them before doing a lookup. getLocaleHashtable sets all three
   * together and clearCache resets all three together.
   */
  private static Locale cachedLocale;
  private static CLDSharedID cachedSharedID;
  private static Hashtable cachedLocaleObjects;
  /**
   * Tables keyed by CLDKey (shared id plus locale), loaded from shared data or created on demand.
   * An entry leaves this map once it has been saved or dropped.
   */
  private static Hashtable cachedLocaleHashtables = new Hashtable(3);

  /**
   * Canonical shared ids, each mapped to itself. removeAll and saveAll walk these keys, and
   * interning lets the memo check usually succeed by reference.
   */
  private static Hashtable allSharedIDs = new Hashtable();

  /**
   * Constructor
   */
  public CachedLocaleData()
  {
    // Class of the code that created this instance.
    Class cl = getCallerClass();
    this.name = cl.getName();
    int ownerID = DbmsJava.ownerID(cl);
    // Interning gives every class of the same owner one shared id, so they share the same
    // per-locale tables.
    this.sharedID = new CLDSharedID(ownerID).intern(allSharedIDs);
  }

  /**
   * Constructor 
   *
   * @param name A string prefix
   */
  public CachedLocaleData(String name)
  {
    // Class of the code that created this instance.
    Class cl = getCallerClass();
    this.name = cl.getName();
    int ownerID = DbmsJava.ownerID(cl);
    // The same owner with a different prefix gets a separate id and separate tables. A null name
    // equals the no-argument form.
    this.sharedID = new CLDSharedID(ownerID, name).intern(allSharedIDs);
  }

  private static void clearCache()
  {
    cachedLocale = null;
    cachedSharedID = null;
    cachedLocaleObjects = null;
  }

  /**
   * Returns the object stored for this instance under the given locale.
   *
   * @param loc The {@code Locale} used to invoke this method.
   * @return the stored object, or {@code null} if there is none.
   */
  public Object get(Locale loc)
  {
    // The memo is compared by reference first, then by equals. On a miss nothing is created, so
    // get returns null instead of adding an empty table.
    Hashtable hash = ((loc == cachedLocale || loc.equals(cachedLocale)) &&
                      (sharedID == cachedSharedID || sharedID.fastEquals(cachedSharedID)))
      ? cachedLocaleObjects
      : getLocaleHashtable(loc, false);
    // Values are keyed by calling class name, so classes of one owner keep separate entries in the
    // shared table.
    return (hash == null) ? null : hash.get(name);
  }

  static native Class getCallerClass();

  private Hashtable getLocaleHashtable(Locale loc, boolean create)
  {
    Hashtable hash = sharedID.getRoot(loc, create, cachedLocaleHashtables);
    // Only a found table replaces the memo; a miss leaves the previous memo in place.
    if (hash != null)
    {
      cachedLocale = loc;
      cachedSharedID = sharedID;
      cachedLocaleObjects = hash;
    }
    return hash;
  }

  /**
   * This method stores the object for this instance in the table of the
   * given locale, creating the table if needed.
   *
   * @param loc The {@code Locale} used to invoke this method.
   * @param obj The {@code Object} to use for the new key-value mapping.
   * @return the previously stored object, or {@code null}.
   */
  public Object put(Locale loc, Object obj)
  {
    // Unlike get, a miss here creates the table, so hash is non-null below.
    Hashtable hash = ((loc == cachedLocale || loc.equals(cachedLocale))&&
                      (sharedID == cachedSharedID || sharedID.fastEquals(cachedSharedID)))
      ? cachedLocaleObjects
      : getLocaleHashtable(loc, true);
    // Hashtable does not accept a null obj.
    return hash.put(name, obj);
  }

  /**
   * This method drops the shared data of every shared id for the given
   * {@code Locale}.
   *
   * @param loc The {@code Locale} used to invoke this method.
   * @return {@code true} if the operation completes successfully, {@code false} otherwise.
   */
  public static boolean removeAll(Locale loc)
  {
    boolean success = true;

    Enumeration keys = allSharedIDs.keys();
    while (keys.hasMoreElements())
    {
      CLDSharedID key = (CLDSharedID) keys.nextElement();
      // A failure does not stop the loop. The remaining ids are still tried and the result becomes
      // false.
      if (!key.remove(loc, cachedLocaleHashtables))
        success = false;
    }

    clearCache();  // Because it may have been deleted above.
    return success;
  }

  /**
   * This method saves the cached tables of every shared id for the given
   * {@code Locale} as shared data.
   * 
   * @param loc The {@code Locale} used to invoke this method.
   * @return {@code true} if the operation completes successfully, {@code false} otherwise.
   */
  public static boolean saveAll(Locale loc)
  {
    boolean success = true;

    Enumeration keys = allSharedIDs.keys();
    while (keys.hasMoreElements())
    {
      CLDSharedID key = (CLDSharedID) keys.nextElement();
      // A saved table leaves the cache, so the next lookup loads it from shared data.
      if (!key.save(loc, cachedLocaleHashtables))
        success = false;
    }

    clearCache();  // Because it may have been set above.
    return success;
  }

  private static class CLDSharedID
  {
    int ownerID;
    String prefix;

    /**
     * Constructor
     *
     * @param ownerID An integer
     */
    CLDSharedID(int ownerID)
    {
      this.ownerID = ownerID;
    }

    /**
     * Constructor
     *
     * @param ownerID An integer
     * @param prefix A data string prefix
     */
    CLDSharedID(int ownerID, String prefix)
    {
      this.ownerID = ownerID;
      this.prefix = prefix;
    }

    public boolean equals(Object obj)
    {
      if (this == obj)
        return true;
      else if (!(obj instanceof CLDSharedID))
        return false;
      else
        return fastEquals((CLDSharedID) obj);
    }

    /**
     * Compares owner id and prefix with another shared id.
     * 
     * @param obj The {@code CLDSharedID} used to invoke the function.
     * @return {@code true} if owner id and prefix match, {@code false} otherwise.
     */
    public boolean fastEquals(CLDSharedID obj)
    {
      if (this == obj)
        return true;
      else if (this.ownerID != obj.ownerID)
        return false;
      else if (this.prefix == null && obj.prefix == null)
        return true;
      else if (this.prefix == null || obj.prefix == null)
        return false;
      else
        return prefix.equals(obj.prefix);
    }

    public Hashtable getRoot(Locale loc, boolean create, Hashtable cache)
    {
      return new CLDKey(this, loc).getRoot(create, cache);
    }

    /**
     * This method returns the hash code for this object.
     *
     * @return The hash code for this object.
     */
    public int hashCode()
    {
      // Kept consistent with fastEquals. For example, owner 5 with no prefix hashes to 5.
      return (prefix == null) ? ownerID : prefix.hashCode() ^ ownerID;
    }

    /**
     * Returns the equal shared id already in the table, adding this one if
     * there is none.
     *
     * @param tab The {@code Hashtable} used to invoke this method.
     * @return the canonical {@code CLDSharedID}.
     */
    public CLDSharedID intern(Hashtable tab)
    {
      CLDSharedID entry = (CLDSharedID) tab.get(this);
      if (entry != null)
        return entry;
      // This id is stored as both key and value so later interns return this instance.
      tab.put(this, this);
      return this;
    }

    public boolean remove(Locale loc, Hashtable cache)
    {
      return new CLDKey(this, loc).remove(cache);
    }

    public boolean save(Locale loc, Hashtable cache)
    {
      return new CLDKey(this, loc).save(cache);
    }

    private static class CLDKey
    {
      Locale loc;
      CLDSharedID sharedID;

      CLDKey(CLDSharedID sharedID, Locale loc)
      {
        this.sharedID = sharedID;
        this.loc = loc;
      }

      public boolean equals(Object obj)
      {
        if (this == obj)
          return true;
        else if (!(obj instanceof CLDKey))
          return false;
        else
        {
          CLDKey key = (CLDKey) obj;
          if (!sharedID.fastEquals(key.sharedID))
            return false;
          else
            return loc.equals(key.loc);
        }
      }

      /**
       * Lookup order is the cache, then stored shared data, then a new empty table when create is
       * set.
       */
      public Hashtable getRoot(boolean create, Hashtable cache)
      {
        Hashtable hash = (Hashtable) cache.get(this);
        if (hash == null)
        {
          // While HotLoader.initSystem runs, stored data is not read, so tables start empty and
          // saveAll can store them.
          if (!HotLoader.isIniting())
          {
            String name = sharedDataName(loc);
            Schema schema = Schema.lookup(sharedID.ownerID);
            SharedDataHandle sdh = Handle.lookupSharedData(name, schema);
            if (sdh != null)
            {
              try 
              {
                hash = (Hashtable) sdh.access();
                cache.put(this, hash);
              }
              catch (ClassNotFoundException e)
              {
              }
            }
          }
          // Also reached when access threw ClassNotFoundException. Without create, null is
          // returned.
          if (hash == null)
          {
            if (create == true)
            {
              hash = new Hashtable(7);
              cache.put(this, hash);
            }
          }
        }
        return hash;
      }

      public int hashCode()
      {
        return sharedID.hashCode() ^ loc.hashCode();
      }

      public boolean remove(Hashtable cache)
      {
        // Returns false when nothing is stored under the name, even if a cached table exists.
        String name = sharedDataName(loc);
        Schema schema = Schema.lookup(sharedID.ownerID);
        SharedDataHandle sdh = Handle.lookupSharedData(name, schema);
        boolean success = false;
        if (sdh != null)
        {
          try 
          {
            sdh.drop();
            success = true;
            // The cache entry is removed only after drop succeeds. On failure it remains and false
            // is returned.
            cache.remove(this);
          }
          catch (Exception e)
          {
          }
        }
        return success;
      }

      public boolean save(Hashtable cache)
      {
        boolean success = false;
        // Only cached tables are saved; with none for this key the result is false.
        Hashtable hash = (Hashtable) cache.get(this);
        if (hash == null)
          return success;

        Schema schema = Schema.lookup(sharedID.ownerID);
        String name = sharedDataName(loc);
        SharedDataHandle sdh = null;
        try 
        {
          sdh = SharedDataHandle.create(name, schema, hash, HotLoader.isIniting());
          success = true;
          // On failure the table stays cached for a later attempt and the exception is printed.
          cache.remove(this);
        }
        catch (Exception e)
        {
          System.out.println(e + " occurred during CachedLocaleData.save()");
        }
        return success;
      }

      private String sharedDataName(Locale loc)
      {
        // For example, prefix "abc" and locale en_US give "LocaleData_abc_en_US"; with no prefix
        // the name is "LocaleData_en_US".
        String prefix = (sharedID.prefix == null) ? "" : sharedID.prefix + "_";
          return "LocaleData_" + prefix + loc.toString();
      }
    }
  }
}
