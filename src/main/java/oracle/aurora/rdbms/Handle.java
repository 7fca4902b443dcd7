/*
 * Represents a named object held in a database schema (source, class, resource, synonym or shared
 * data) and wraps the native calls that read, drop, resolve and grant privileges on it. The static
 * lookup methods normalize the name and reuse a handle already in the shared byName table when one
 * matches. Otherwise they ask the native side for the object's index and build the subclass for
 * the type. Every handle built with a nonzero index registers itself in that table from its
 * constructor, so later lookups of the same name, schema and type return it. Instance methods pass
 * each native call a label made from toString() plus the operation name, and they cache data and
 * the object number after the first fetch.
 */
package oracle.aurora.rdbms;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Hashtable;

import oracle.aurora.vm.IUHandle;
import oracle.sql.CHAR;

public abstract class Handle implements IUHandle {
  /**
   * Type codes: type() returns one of these, and lookup builds the matching subclass for each one
   * except NONEXISTENT, for which it returns null.
   */
  public final static int SYNONYM = 5;
  public final static int NONEXISTENT = 10;
  public final static int SOURCE = 28;
  public final static int CLASS = 29;
  public final static int RESOURCE = 30;
  public final static int SHARED_DATA = 56;
  /**
   * Status codes returned by status(); they share numeric values with the type codes (INVALID and
   * SYNONYM are both 5), so the two groups must not be mixed.
   */
  public final static int VALID = 1;
  public final static int UNAUTHORIZED = 4;
  public final static int INVALID = 5;

  /**
   * Operation result codes, visible to subclasses only.
   */
  final protected static int OPERATION_SUCCEEDED = 0;
  final protected static int OBJECT_ALREADY_EXISTS = 1;
  final protected static int OBJECT_WOULD_BE_REPLACED = 2;
  final protected static int PRIVILEGE_VIOLATION = 3;
  final protected static int OBJECT_IN_USE = 4;
  final protected static int OBJECT_DOES_NOT_EXIST = 5;
  final protected static int OBJECT_TYPE_CHANGED = 6;

  /**
   * Cache of registered handles, each stored as its own key; get() probes it with the shared
   * KeyHandle, which matches through equals() on schema, name and type.
   */
  private static Hashtable byName =
    new Hashtable();

  /**
   * A single key object shared by every get() call and re-initialized each time instead of being
   * allocated.
   */
  private static KeyHandle key = new KeyHandle();

  protected String name;
  protected Schema schema;
  protected long index;
  protected int objectNumber;
  /**
   * Content cached by data(); null until fetched.
   */
  protected byte []data;

  /**
   * Flag bits, each a distinct power of two, so several can be combined in one int; DEFINERS is
   * read and written through flags().
   */
  public final static int DEFINERS = 1;
  public final static int BCD_SEGM = 2;
  public final static int ACC_SEGM = 4;
  public final static int ALLOW_NCOMP = 8;
  public final static int ENABLE_NCOMP = 16;
  public final static int FROM_CJSYS= 32;
  public final static int FROM_TCJSYS = 64;
  public final static int FIXED_IN_SESSION = 128;
  public final static int FIXED_IN_INSTANCE = 256;
  /**
   * Small distinct bit values that can be combined in one mask.
   */
  public final static int DOES_NOT_EXIST = 1;
  public final static int IN_USE = 2;
  public final static int INSUFFICIENT_PRIVILEGES = 4;

  protected Handle(String name, Schema schema, long index) {
    this.name = name;
    this.schema = schema;
    this.index = index;
    objectNumber = -1;

    // A zero index means no stored object is behind the handle, as for KeyHandle, so it is neither
    // registered natively nor added to byName.
    if (index != 0L)
      put();
  }

  /**
   * Fetches the content once and caches it; synonym and shared-data handles make no native call,
   * so they return whatever data already holds.
   */
  public byte[] data() throws ObjectTypeChangedException {
    if (data == null && (type() != SYNONYM) && type() != SHARED_DATA)
      data = data_(this + ".data");

    return data;
  }

 private native byte[] data_(String who) throws ObjectTypeChangedException;

  public boolean definers() throws ObjectTypeChangedException {
    // With set false, flags only reads, and any nonzero result means the DEFINERS bit is on.
    return (flags(DEFINERS, false, 0, this + ".definers") != 0);
  }

  /**
   * The base class reports no source; doDerivedFrom() is the native-backed version.
   */
  protected SourceHandle derivedFrom() throws ObjectTypeChangedException {
    return null;
  }

  private native boolean derivedFrom(HandleHolder holder, String who)
    throws ObjectTypeChangedException;

  /**
   * The native call fills the holder and returns false when there is no source, which gives null;
   * otherwise the holder becomes a SourceHandle through SourceHandle.intern.
   */
  protected SourceHandle doDerivedFrom() throws ObjectTypeChangedException {
    HandleHolder holder = new HandleHolder();

    if (!derivedFrom(holder, this + ".derivedFrom"))
      return null;
    else
      return SourceHandle.intern(holder);
  }

  /**
   * Passes the resolver's patterns and owner numbers to the native setter as parallel arrays.
   */
  protected void doSetResolver(Resolver newResolver)
    throws ObjectTypeChangedException {
    setResolver(newResolver.patterns(), newResolver.ownerNumbers(),
                this + ".derivedFrom");
  }

  public void drop() throws ModifyPermissionException, ObjectInUseException,
                            ObjectDoesNotExistException,
                            ObjectTypeChangedException {
    drop(false);
  }

  public void drop(boolean onlyIfNotInUse) throws ModifyPermissionException, ObjectInUseException,
                                                  ObjectDoesNotExistException,
                                                  ObjectTypeChangedException {
    drop(onlyIfNotInUse, this + ".drop");
  }

  private native void drop(boolean onlyIfNotInUse, String who)
    throws ModifyPermissionException, ObjectInUseException,
           ObjectDoesNotExistException, ObjectTypeChangedException;

  /**
   * Equal when schema, name and type all match; index is not compared, so a freshly built handle
   * and a cached one for the same object are equal.
   */
  public boolean equals(Object obj) {
    boolean result = false;

    if (obj instanceof Handle) {
      Handle h = (Handle) obj;
      result = schema.equals(h.schema) && name.equals(h.name) &&
               type() == h.type();
    }

    return result;
  }

  /**
   * The base class always returns null.
   */
  public String[] errors() {
    return null;
  }

  private native int flags(int flag, boolean set, int value, String who)
    throws ObjectTypeChangedException;

  /**
   * Looks only in the byName cache and returns null when no registered handle matches the name,
   * schema and type.
   */
  protected static Handle get(String name, Schema schema, int type) {
    key.init(name, schema, type);
    return (Handle) byName.get(key);
  }

  public byte[] getMD5() throws ObjectTypeChangedException {
    return getMD5(this + ".getMD5");
  }

  private native byte[] getMD5(String who) throws ObjectTypeChangedException;

  /**
   * Reads the 128-entry array from getMD5BitArray() as the big-endian two's-complement bytes of a
   * BigInteger.
   */
  public BigInteger getMD5BigInt() throws ObjectTypeChangedException {
    return new BigInteger(getMD5BitArray());
  }

  /**
   * Spreads the first 8 digest bytes over 128 entries, 16 per byte: each step stores the low bit
   * and then shifts the byte right, filling its group from the last slot backward, so for i = 0
   * the first bit lands in slot 15 and the sixteenth in slot 0; every entry is 0 or 1.
   */
  public byte[] getMD5BitArray() throws ObjectTypeChangedException {
    byte[]  md5_bytes = getMD5();
    byte[]  md5_bits = new byte[128];
    byte    md5_byte = 0;

    for ( int i = 0; i < 8; i++) {
      md5_byte = md5_bytes[i];
      for ( int j = 0; j < 16; j++) {
        md5_bits[(((i+1)*16) - 1 - j)] = (byte) (md5_byte & 0x0001);
        md5_byte >>= 1;
      }
    }

    return md5_bits;
  }

  public native int getTrueType();

  public void grantExecutePrivilege(Schema schema)
      throws ModifyPermissionException, ObjectTypeChangedException { 
    grantExecutePrivilege(schema, false);
  }

  /**
   * Grants to the schema's owner number and passes withGrant through unchanged.
   */
  public void grantExecutePrivilege(Schema schema, boolean withGrant)
      throws ModifyPermissionException, ObjectTypeChangedException { 
    setExecutePrivilege(schema.ownerNumber, true, withGrant);
  }

  public boolean hasExecutePrivilege(int ownerNumber, boolean[] withGrant)
    throws ObjectTypeChangedException {
    return hasExecutePrivilege(ownerNumber, withGrant,
      this + ".hasExecutePrivilege");
  }

  private native boolean hasExecutePrivilege(int ownerNumber, boolean[] withGrant,
    String who) throws ObjectTypeChangedException;

  /**
   * Passes null for the withGrant array.
   */
  public boolean hasExecutePrivilege(Schema schema) 
      throws ObjectTypeChangedException {
    return hasExecutePrivilege(schema.ownerNumber(), null);
  }

  /**
   * Leaves out type, which equals() compares, so equal handles still hash alike; same-named
   * handles of different types only share a bucket.
   */
  public int hashCode() {
    return name.hashCode() ^ schema.hashCode();
  }

  /**
   * Returns n fresh, non-null holders; n = 0 gives an empty array.
   */
  static HandleHolder[] holders(int n) {
    HandleHolder[] result = new HandleHolder[n];

    for (int i = 0; i < n; i++)
      result[i] = new HandleHolder();

    return result;
  }

  public long index() {
    return index;
  }

  /**
   * When the installed security manager is a SecurityManagerImpl, it must first permit reading
   * this handle; the content is then read through a HandleInput wrapped in a 4000-byte buffer.
   */
  public InputStream inputStream() throws IOException {
    SecurityManager security = System.getSecurityManager();
    if (security != null && security instanceof SecurityManagerImpl) 
      ((SecurityManagerImpl) security).checkRead(this);
    return new BufferedInputStream(new HandleInput(this), 4000);
  }

  /**
   * Same check as inputStream(), and it passes forCompiler on to HandleInput.
   */
  public InputStream inputStream(boolean forCompiler) throws IOException {
    SecurityManager security = System.getSecurityManager();
    if (security != null && security instanceof SecurityManagerImpl) 
      ((SecurityManagerImpl) security).checkRead(this);
    return new BufferedInputStream(new HandleInput(this, forCompiler), 4000);
  }

  /**
   * The base class returns null.
   */
  public Class loadClass() throws ClassNotFoundException,
                                  ObjectTypeChangedException {
    return null;
  }

  /**
   * Uses the default resolver, and allowSys is false unless it is given.
   */
  public static Handle lookup(String name, int type) {
    Resolver resolver = Resolver.defaultResolver();
    return lookup(name, resolver, type);
  }

  public static Handle lookup(String name, int type, boolean allowSys) {
    Resolver resolver = Resolver.defaultResolver();
    return lookup(name, resolver, type, allowSys);
  }

  public static Handle lookup(String name, Resolver resolver, int type) {
    return lookup(name, resolver, type, false);
  }

  // Tries each schema the resolver yields until one holds the object
  public static Handle lookup(String name, Resolver resolver, int type, boolean allowSys) {
    ResolverWalker iterator = new ResolverWalker(resolver, name);
    Handle h = null;
    Schema schema;

    // Returns the first handle found; null once the walker yields no more schemas.
    while ((schema = iterator.next()) != null) {
      h = lookup(name, schema, type, allowSys);
      if (h != null) return h;
    }
    return null;
  }

  public static Handle lookup(String name, Schema schema, int type) {
    return lookup(name, schema, type, 0L); 
  }

  public static Handle lookup(String name, Schema schema, int type, long index) {
    return lookup(name, schema, type, index, false);
  }

  /**
   * With a zero index the object is found in the cache or natively; a nonzero index skips both and
   * always builds a new handle, which its constructor stores in byName in place of any equal one.
   */
  public static Handle lookup(String name, Schema schema, int type, long index,
                              boolean allowSys) { 
    Handle h = null;
 
    // Source and class names are stored with slashes, so "a.b.C" becomes "a/b/C"; a source's
    // ".java" or ".sqlj" ending is its file's extension and keeps its dot.
    if (type == SOURCE || type == CLASS) {
      // Both endings are five characters long, so cutting at length - 5 keeps the extension:
      // source "a.b.C.java" becomes "a/b/C" plus ".java", giving "a/b/C.java"; a class name is
      // converted whole.
      int end = type == SOURCE && name.matches(".*\\.(java|sqlj)") ? name.length() - 5 : name.length();
      name = name.substring(0, end).replace('.', '/') + name.substring(end);
    }
    if (index == 0) {
      // A missing or dynamic schema is replaced by the current schema before any search.
      if (schema == null || schema instanceof DynamicSchema)
        schema = Schema.currentSchema();
  
      int ownerNumber = schema.ownerNumber();
  
      // A negative owner number ends the search with null.
      if (ownerNumber < 0)
        return null;
     
      // A registered handle with the same name, schema and type is returned as it is, with no
      // native call.
      h = get(name, schema, type);
  
     if (h != null)
        return h;
  
      // The native lookup may translate the name and schema in place
      String[] nameh = new String[1];
      CHAR[] schemah = new CHAR[1];
  
      nameh[0] = name;
      schemah[0] = schema.name();

      index = lookup(nameh, schemah, type, allowSys, typeString(type) +
                                                     " Handle.lookup of " +
                                                     schema + "." + name);
    
      // A returned index of 0 means the native lookup found nothing.
      if (index == 0L)
        return null;
      else {
        // Reference comparison detects whether the native side put a different string or CHAR into
        // the one-element array; only then are the name or schema replaced.
        if (nameh[0] != name)
          name = nameh[0]; 
  
        if (schemah[0] != schema.name()) { 
          schema = Schema.lookup(schemah[0]);
  
          // A translated schema that cannot be found is an internal error rather than a miss.
          if (schema == null)
            throw new InternalError("translated Schema not found: " +
              schemah[0]);
        }
      }
    }

    // The index is nonzero here, so the new subclass registers itself; any other type code gives
    // null.
    switch (type) {
    case SYNONYM:
      return new SynonymHandle(name, schema, index);
 
    case SOURCE:
      return new SourceHandle(name, schema, index);

    case CLASS:
      return new ClassHandle(name, schema, index);
    
    case RESOURCE:
      return new ResourceHandle(name, schema, index);

    case SHARED_DATA:
      return new SharedDataHandle(name, schema, index);

    default:
      return null;
    }
  }

 public static Handle lookup(String name, Schema schema, int type,
                             boolean allowSys) {
    return lookup(name, schema, type, 0L, allowSys);
  }

  /**
   * Takes the type from the first keyword found in base, case-insensitively, in the order SOURCE,
   * CLASS, RESOURCE, SYNONYM, SHARED_DATA, so "class source" gives SOURCE; a null argument, an
   * unknown schema or no keyword gives null.
   */
  public static Handle lookup(String name, CHAR schemaCHAR, String base) {
    if (name != null && schemaCHAR != null && base != null) {
      Schema schema = Schema.lookup(schemaCHAR);
        int type;

        if (schema == null)
          return null;

        String upperCase = base.toUpperCase();
        
        if (upperCase.indexOf("SOURCE") != -1)
          type = SOURCE;
        else if (upperCase.indexOf("CLASS") != -1)
          type = CLASS;
        else if (upperCase.indexOf("RESOURCE") != -1)
          type = RESOURCE;
        else if (upperCase.indexOf("SYNONYM") != -1)
          type = SYNONYM;
        else if (upperCase.indexOf("SHARED_DATA") != -1)
          type = SHARED_DATA;
        else
          return null;

        return lookup(name, schema, type);
    }

    return null;
  }

  /**
   * Needs a nonzero index and a name; the owner number is mapped with Schema.lookupFixed, and the
   * holder's index is passed on, so the handle is built without a native lookup.
   */
  public static Handle lookup(HandleHolder h) {
    if (h.index == 0L || h.name == null)
      return null;

    Schema schema = Schema.lookupFixed(h.ownerNumber);

    if (schema == null)
      return null;

    return Handle.lookup(h.name, schema, h.type, h.index);
  }

  private static native long lookup(String []namep, CHAR []schemap, int type,
                                    boolean allowSys, String who);

  /**
   * Each typed wrapper fixes the type code and casts the result; a miss stays null through the
   * cast.
   */
  public static ClassHandle lookupClass(String name) {
    return (ClassHandle) lookup(name, CLASS);
  }

  public static ClassHandle lookupClass(String name, Resolver resolver) {
    return (ClassHandle) lookup(name, resolver, CLASS);
  }

  public static ClassHandle lookupClass(String name, Resolver resolver, boolean allowSys) {
    return (ClassHandle) lookup(name, resolver, CLASS, allowSys);
  }

  public static ClassHandle lookupClass(String name, Schema schema) {
    return (ClassHandle) lookup(name, schema, CLASS);
  }

  public static ClassHandle lookupClass(String name, Schema schema, boolean allowSys) {
    return (ClassHandle) lookup(name, schema, CLASS, allowSys);
  }

  public static ClassHandle lookupClass(String name, boolean allowSys) {
    return (ClassHandle)lookup(name, CLASS, allowSys);
  }

  public static ResourceHandle lookupResource(String name) {
    return (ResourceHandle) lookup(name, RESOURCE);
  }

  public static ResourceHandle lookupResource(String name, Resolver resolver) {
    return (ResourceHandle) lookup(name, resolver, RESOURCE);
  }

  public static ResourceHandle lookupResource(String name, Resolver resolver, boolean allowSys) {
    return (ResourceHandle) lookup(name, resolver, RESOURCE, allowSys);
  }

  public static ResourceHandle lookupResource(String name, Schema schema) {
    return (ResourceHandle) lookup(name, schema, RESOURCE);
  }

  public static ResourceHandle lookupResource(String name, Schema schema, boolean allowSys) {
    return (ResourceHandle) lookup(name, schema, RESOURCE, allowSys);
  }

  public static ResourceHandle lookupResource(String name, boolean allowSys) {
    return (ResourceHandle) lookup(name, RESOURCE, allowSys);
  }

  public static SharedDataHandle lookupSharedData(String name) {
    return (SharedDataHandle) lookup(name, SHARED_DATA);
  }

  public static SharedDataHandle lookupSharedData(String name, Resolver resolver) {
    return (SharedDataHandle) lookup(name, resolver, SHARED_DATA);
  }

  public static SharedDataHandle lookupSharedData(String name, Resolver resolver, boolean allowSys) {
    return (SharedDataHandle) lookup(name, resolver, SHARED_DATA, allowSys);
  }

  public static SharedDataHandle lookupSharedData(String name, Schema schema) {
    return (SharedDataHandle) lookup(name, schema, SHARED_DATA);
  }

  public static SharedDataHandle lookupSharedData(String name, Schema schema, boolean allowSys) {
    return (SharedDataHandle) lookup(name, schema, SHARED_DATA, allowSys);
  }

  public static SharedDataHandle lookupSharedData(String name, boolean allowSys) {
    return (SharedDataHandle) lookup(name, SHARED_DATA, allowSys);
  }

  public static SourceHandle lookupSource(String name) {
    return (SourceHandle) lookup(name, SOURCE);
  } 

  public static SourceHandle lookupSource(String name, Resolver resolver) {
    return (SourceHandle) lookup(name, resolver, SOURCE);
  } 

  public static SourceHandle lookupSource(String name, Resolver resolver, boolean allowSys) {
    return (SourceHandle) lookup(name, resolver, SOURCE, allowSys);
  } 

  public static SourceHandle lookupSource(String name, Schema schema) {
    return (SourceHandle) lookup(name, schema, SOURCE);
  }

  public static SourceHandle lookupSource(String name, Schema schema, boolean allowSys) {
    return (SourceHandle) lookup(name, schema, SOURCE, allowSys);
  }

  public static SourceHandle lookupSource(String name, boolean allowSys) {
    return (SourceHandle)lookup(name, SOURCE, allowSys);
  }

  public static SynonymHandle lookupSynonym(String name) {
    return (SynonymHandle) lookup(name, SYNONYM);
  } 

  public static SynonymHandle lookupSynonym(String name, Resolver resolver) {
    return (SynonymHandle) lookup(name, resolver, SYNONYM);
  } 

  public static SynonymHandle lookupSynonym(String name, Schema schema) {
    return (SynonymHandle) lookup(name, schema, SYNONYM);
  }

  public String name() {
    return name;
  }

  /**
   * The constructor sets -1 to mean "not fetched", so the native call happens at most once per
   * handle after a success.
   */
  public int objectNumber() throws ObjectTypeChangedException {
    if (objectNumber < 0)
      objectNumber = objn();

    return objectNumber;
  }

  protected int objn() throws ObjectTypeChangedException {
    return objn(this + ".objn");
  }

  private native int objn(String who) throws ObjectTypeChangedException;

  /**
   * Registers natively first, then stores the handle as its own key so that get() finds it by
   * name, schema and type.
   */
  protected void put() {
    put__();
    byName.put(this, this);
  }

  native void put__();

  public int resolve() throws ModifyPermissionException,
                              ObjectTypeChangedException {
    return resolve(this + ".resolve");
  }

  private native int resolve(String who) throws ModifyPermissionException,
                                                ObjectTypeChangedException;

  public Resolver resolver() throws ObjectTypeChangedException {
    SourceHandle srcHd = null;
    String[][] patterns = new String[1][];
    int[][] numbers = new int[1][];
    Resolver result = null;

    // The native call returns a count and fills patterns[0] and numbers[0]; each owner number is
    // then mapped to a Schema.
    int count = resolver(patterns, numbers, this + ".resolver");

    if (count != 0) {
      Schema[] schemas = new Schema[count];

      for (int i = 0; i < count; i++)
        schemas[i] = Schema.lookup(numbers[0][i]);

      // If the Resolver cannot be built from these patterns and schemas, null is returned.
      try {  
        result = new Resolver(patterns[0], schemas);
      } catch (SchemaNotFoundException e) {
      } catch (InvalidResolverPatternException e) {
      }
     
      return result;
    }

    // With a count of 0, a class whose derivedFrom() yields a source uses that source's resolver;
    // anything else gets the default resolver.
    if (type() == Handle.CLASS && (srcHd = derivedFrom()) != null) {
      result = srcHd.resolver();
    } else {
      result = Resolver.defaultResolver();
    }

    return result;
  }

  private native int resolver(String[][] patterns, int[][] numbers, String who)
    throws ObjectTypeChangedException;

  public void revokeExecutePrivilege(Schema schema)
      throws ModifyPermissionException, ObjectTypeChangedException { 
    setExecutePrivilege(schema.ownerNumber(), false, false);
  }

  public Schema schema() {
    return schema;
  }

  public void setDefiners(boolean definers) throws ObjectTypeChangedException {
    flags(DEFINERS, true, (definers ? DEFINERS : 0), this + ".setDefiners");
  }

  private void setExecutePrivilege(int ownerNumber, boolean onOff, boolean withGrant)
      throws ModifyPermissionException, ObjectTypeChangedException { 
    setExecutePrivilege(ownerNumber, onOff, withGrant,
      this + ".setExecutePrivilege");
  }

  private native void setExecutePrivilege(int ownerNumber, boolean onOff,
                                          boolean withGrant, String who)
    throws ModifyPermissionException, ObjectTypeChangedException;

  protected void setResolver(Resolver newResolver) throws ObjectTypeChangedException {}

  private native void setResolver(String[] patterns, int[] numbers, String who)
    throws ObjectTypeChangedException;

  /**
   * An ObjectTypeChangedException is reported as INVALID instead of being thrown.
   */
  public int status() {
    try {
      return status(this + ".status");
    } catch (ObjectTypeChangedException e) {
      return INVALID;
    }
  }

  private native int status(String who) throws ObjectTypeChangedException;

  public String toString() {
    String prefix = "<" + typeString(type()) + " Handle: ";

    return toString(prefix);
  }

  /**
   * A class handle named a/b/C with index 7 prints as "<Class Handle: a/b/C|" followed by the
   * schema's own string form, then "|7>"; the native-call labels build on this text.
   */
  public String toString(String prefix) {
    return prefix + name + "|" + schema + "|" + index + ">";
  }

  protected abstract int type();

  /**
   * Uses the same keyword order as lookup(String, CHAR, String), case-insensitively, and returns
   * -1 when no keyword occurs.
   */
  public static int typeFromName(String name) {
    String upperCase = name.toUpperCase();
        
    if (upperCase.indexOf("SOURCE") != -1)
      return SOURCE;
    else if (upperCase.indexOf("CLASS") != -1)
      return CLASS;
    else if (upperCase.indexOf("RESOURCE") != -1)
      return RESOURCE;
    else if (upperCase.indexOf("SYNONYM") != -1)
      return SYNONYM;
    else if (upperCase.indexOf("SHARED_DATA") != -1)
      return SHARED_DATA;

    return -1;
  }

  /**
   * Unknown codes give "Bogus (type = n)" rather than throwing.
   */
  static String typeString(int type) {
    switch (type) {
    case SOURCE:
      return "Source";

    case CLASS:
      return "Class";

    case SYNONYM:
      return "Synonym";

    case RESOURCE:
      return "Resource";

    case SHARED_DATA:
      return "SharedData";

    default:
      return "Bogus (type = " + type + ")";
    }
  }
}
