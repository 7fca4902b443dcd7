/*
 * Exposes native database support through static Java methods: class lookup by schema, character
 * set conversion, session and role queries, reauthentication, and streaming of stored objects in
 * and out. Import and export share one set of static ie fields, so only one transfer can be open
 * at a time. startImport or startExport fills those fields, the chunk calls step through them with
 * cursors, and endImport or endExport clears them. Reading source works the same way:
 * initGetSourceChunks opens a stream, and getSourceChunk drains it in pieces until it returns
 * null. Many public methods only forward to a native method of similar name.
 */
package oracle.aurora.rdbms;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

import oracle.OracleRaw;
import oracle.aurora.vm.ClassNotResolvedException;
import oracle.sql.CHAR;

import sun.io.ByteToCharConverter;
import sun.io.ConversionBufferFullException;
import sun.io.MalformedInputException;
import sun.io.UnknownCharacterException;

/**
  * Static entry points into the database's native Java support:
  * class lookup, character set conversion, sessions, roles and
  * import/export of stored objects.
  */
public class DbmsJava
{
  public static final int         DB_USERNAME      = 1;
  public static final int         DB_USERID        = 2;
  public static final int         EXT_USERNAME     = 3;
  public static final int         GBL_USERNAME     = 4;
  
  public static final int         COMPLETE_SESSION = 0;
  public static final int         PRIMITIVE_SESSION = 1;
  public static final int         SYSDBA_SESSION = 2;


/**
 * Returns the name of the object involved in the last DDL statement.
  */
  public static CHAR NameFromLastDDL()
  {
      return NameFromLastDDL_(false);
  }

  public static CHAR NameFromLastDDL(boolean thisDB)
  {
      return NameFromLastDDL_(thisDB);
  }

  public native static byte[] _native_getEncryptedPassword(String username);

  /**
   * Return the 'Class' object for the named class in the named
   * schema.
   */
  public static Class classForNameAndSchema(String name, String schemaname)
      throws ClassNotFoundException
  {
	  
      // Resolves the schema by name and defers to the Schema overload, which makes all the checks.
      return DbmsJava.classForNameAndSchema(name,Schema.lookup(schemaname));
  }

  /**
   * Return the 'Class' object for the named class in the named
   * schema.
   */  
  public static Class classForNameAndSchema(String name, Schema sch)
    throws ClassNotFoundException
  {
      
      // A null or NoSchema argument is rejected with IllegalArgumentException before any lookup,
      // not with ClassNotFoundException.
      if (sch == null)
      {
	  
	  throw new IllegalArgumentException("Null schema supplied");
      }

      if (sch instanceof NoSchema)
      {
	  
	  throw new IllegalArgumentException("Schema instanceof NoSchema");
      }
      ClassHandle h = Handle.lookupClass(name, sch);

      // No handle means the name does not exist in this schema.
      if (h == null)
      {
	  throw new ClassNotFoundException(name + " in <" + sch + ">");
      }
      Class  c;
      try
      {
      	c = h.loadClass();
      }
      catch (ObjectTypeChangedException e)
      {
      	e.printStackTrace();
        // A handle that changes type while loading is raised as an InternalError, not as a checked
        // exception.
        throw new InternalError(h + " changed type in DbmsJava.classForNameAndSchema");
      }

      if (c != null)
      {
	  return c;
      }

      // Loading returned null, so the outcome depends on the current schema's execute privilege.
      // With the privilege the caller gets ClassNotResolvedException; without it the caller gets
      // ExecutePermissionException.
      boolean  canAccess = true;

      try
      {
      	canAccess = h.hasExecutePrivilege(Schema.currentSchema());
      }
      catch (ObjectTypeChangedException ehe)
      {
	  ehe.printStackTrace();
	  System.err.println(ehe.getMessage());
	  // If the privilege check itself sees a type change, the method returns null instead of
	  // throwing, so callers must allow for a null Class.
	  return null;
      }

      if (canAccess)
      {
	 // The class exists and may be executed, but could not be loaded
     throw new ClassNotResolvedException(name + " in <" + sch + ">");
      }
      else
      {
      throw new ExecutePermissionException(name + " in <" + sch + ">");
      }
  }

  /**
   * Return the 'Class' object for the named class in the named
   * schema.
	 */	
	public static Class classForNameAndSchema(String 	name,
	 					 									   CHAR 		schemaName)
	  throws ClassNotFoundException
	{
     return DbmsJava.classForNameAndSchema(name,Schema.lookup(schemaName));
  }


     /**
       * Return the 'Class' object for the named class in the system schema.
       */
	static public Class classForNameInSystemSchema(final String name)
	throws ClassNotFoundException
	{
		
		// Uses the realm's fixed system schema, so no name lookup through Schema.lookup takes
		// place.
		return classForNameAndSchema(name,DbmsRealm.theSystemSchema);
	}

    public static OracleRaw convertBetweenCharSets(OracleRaw inputChars, int inputCharSetID, int outputCharSetID)
    {
        return convertCharSets(inputChars, inputCharSetID, outputCharSetID);
    }

    public static byte[] convertBetweenCharSetsBytes(byte[] inputChars, int inputCharSetID, int outputCharSetID)
    {
        return convertCharSetsBytes(inputChars, inputCharSetID, outputCharSetID);
    }

    private native static String convertCharBytesToString(byte[] inputChars, int inputCharSetID);

    private native static OracleRaw convertCharSets(OracleRaw inputChars, int inputCharSetID, int outputCharSetID);

    private native static byte[] convertCharSetsBytes(byte[] inputChars, int inputCharSetID, int outputCharSetID);

    public static OracleRaw convertDatabaseCharsToUtf8(OracleRaw inputChars) {
        // Passes fixed negative ids instead of real character set ids. The output id -3 is also
        // used by convertNCharsToUtf8 and convertToUtf8, and it is the input id in getSourceChunk.
        return convertCharSets(inputChars, -1, -3);
    }

    public static OracleRaw convertNCharsToUtf8(OracleRaw inputChars) {
        return convertCharSets(inputChars, -2, -3);
    }

    private native static byte[] convertStringToCharBytes(String inputString, int outputCharSetID);

    public static byte[] convertToCharBytes(String inputString, int outputCharSetID)
    {
        return convertStringToCharBytes(inputString, outputCharSetID);
    }

    /**
     * Convert a byte array of characters to a String.
     * 
	 * @param 	inputChars		Characters to convert.
	 * @param	inputCharSetID	Input charset id. 
     */
    public static String convertToString(byte[] inputChars, int inputCharSetID) {
        return convertCharBytesToString(inputChars, inputCharSetID);
    }

    public static OracleRaw convertToUtf8(OracleRaw inputChars, int inputCharSetID) {
        return convertCharSets(inputChars, inputCharSetID, -3);
    }

   /**
    * Returns the character set id of the database characterset.
    */
   public static int databaseCharSetID()
    {
       // getCharSetID chooses among three lookups by kind. Only namedCharSetID passes a name; here
       // the kind alone selects, so null is passed.
       return getCharSetID(getDatabaseCharSetID, null);
    }


  /**
   * Returns the short name of the object the named object is derived
   * from, or null if there is none.
   */
   public static String derivedFrom(String shortName, CHAR schemaName, String type)
  {
      Handle  h = Handle.lookup(shortName, schemaName, type);

      if (h == null)
      return null;

      // Only RESOURCE and CLASS objects are asked for an origin; any other type yields null
      // without calling derivedFrom.
      if (h.type() != Handle.RESOURCE && h.type() != Handle.CLASS)
      {
      	 return null;
      }

      try
      {
	h = h.derivedFrom();
      } 
      catch (ObjectTypeChangedException e)
      {
      	// A type change during the lookup is treated the same as having no origin.
      	h = null;
      } 
      if (h == null)
      {
	  return null;
      } 
      else
      {
      	 // The origin's full name is converted back to its short form for the caller.
      	 return shortName(h.name());
      }
  }

  
  // Global variables for import/export
  private static CHAR                    ieName     = null;
  /**
   * These fields hold the one open import or export. A non-null ieName marks a transfer in
   * progress, and ieExporting tells which kind it is.
   */
  private static CHAR                    ieSchema;
  private static int                     ieFlags;
  private static int                     ieType;
  private static int                     ieProperties;
  /**
   * The chunk arrays are sized at start. ieNextRawChunk and ieNextTextChunk count the chunks
   * passed in or handed out, and the end calls require each count to equal its array's length.
   */
  private static byte[][]                ieRawChunks;
  private static CHAR[]                  ieTextChunks;
  private static int                     ieNextRawChunk;
  private static int                     ieNextTextChunk;
  private static int                     ieRawByteCount;
  private static int                     ieTextByteCount;
  private static boolean                 ieExporting;
  
      // possible returns from imp/exp calls
  private static final int               ieStatusNoError         = 0;
  /**
   * The import and export methods report through these codes instead of throwing. A nonzero status
   * from a native start call is passed through unchanged.
   */
  private static final int               ieStatusDont            = 1;
  private static final int               ieErrorAlreadyExporting = 2;
  private static final int               ieErrorAlreadyImporting = 3;
  private static final int               ieErrorTooManyCalls     = 4;
  private static final int               ieErrorTooFewCalls      = 5;
  private static final int               ieErrorNotInProgress    = 6;
  private static final int               ieErrorRawCountMismatch = 7;
  private static final int               ieErrorTextCountMismatch= 8;

  // kinds of character set id lookups
  private static final int               getDatabaseCharSetID = 1;
  private static final int               getNCharSetID = 2;
  private static final int               getNamedCharSetID = 3;

  /**
   * Used to fall back to an unauthenticated user when the first
   * reauthentication fails.
   */
  static boolean	reauthedOnce = false;
  /**
   * The credentials reauth switches to after the first failed reauthentication.
   */
  static String		invalidUser = "AURORA$ORB$UNAUTHENTICATED";
  static String		invalidPwd = "INVALID"; 

  public static String uniqueTableName(String s) {
    // PRIMITIVE_SESSION has the same value as USER_SESSION (1), so sessionID accepts it. The id is
    // appended in hex: "T" with session 255 gives "Tff".
    return s + Integer.toHexString(sessionID(PRIMITIVE_SESSION));
  }

  public static boolean isRoleEnabled(int roleId)
  {
    return isRoleEnabled_(roleId);
  }

  static int kpoReauth(ReauthHolder holder, int id_type, int mode)
  {
    return kpoReauth_(holder, id_type, mode);
  }

  public static void setOutput(int buffer_size) 
    throws SQLException,IOException
  {
    OracleDBMSOutputStream.setStreams(buffer_size);
  }

  public static native boolean setRole(int id);
  
  public static boolean setRole(String name) {
    try
    {
    	// Resolves the role name to an owner number. An SQLException or any other Throwable from
    	// the lookup or the native call becomes false instead of propagating.
    	int id = Schema.lookupOwnerNumber(name, true, true, true, null);
      return setRole(id);
    }
    catch (SQLException e)
    {
	return false;
    }
    catch (Throwable e2)
    {
	e2.printStackTrace();
	return false;
    }
  }
  
  public static void setStreams(int bufferSize)
      throws IOException,SQLException {
    OracleDBMSOutputStream.setStreams(bufferSize);
  }

  private static native void popEffectiveID(int id);
  static void popEffectiveUser(int id)
  {
     popEffectiveID(id);
  }

  private static native int pushEffectiveID(int id);

  static int pushEffectiveUser(int id)
  {
    return pushEffectiveID(id);
  }

/**
  * Returns the long name for a short name, escaped for use in SQL.
  */
  public static String longNameForSQL(String s) {
    return DbmsJava.uEscapeName(longName(s));
  }

  /**
  * Returns the long name for a short name.
  */
  public static String longName(String s) {
    return longName_(s);
  }

  private native static String longName_(String s);

  private native static int kpoReauth_(ReauthHolder holder, int id_type, int mode);

	/**
  * Reauthenticates as the given user. After the first failure the session
  * falls back to an unauthenticated user.
  */
 public static int reauth(String name, String passwd, int s_d) {
    // Only on the very first call, a nonzero result is followed by a reauthentication as
    // invalidUser with mode 0, and the original failing code is still returned. reauthedOnce is
    // set after every call, so a failure on any later call gets no fallback.
    int retval = reauth_(name, passwd, s_d);
    if ((retval != 0) && !reauthedOnce)
	reauth_(invalidUser, invalidPwd, 0);
    reauthedOnce = true;
    return retval;
  }

  static native int reauth_(String name, String passwd, int s_d);

  public static final int USER_SESSION = 1;
  public static final int RECURSIVE_SESSION = 3;
  public static final int CALL_SESSION = 2;

  public static int sessionID(int s_d) {

    // Only 1, 2 and 3 (USER_SESSION, CALL_SESSION, RECURSIVE_SESSION) reach the native call; any
    // other value throws IllegalArgumentException.
    switch (s_d) {
    case USER_SESSION:

    case CALL_SESSION:

    case RECURSIVE_SESSION:
      break;

    default:
      throw new IllegalArgumentException("Null schema supplied");
    }

    return sessionID_(s_d);
  }

  private native static int sessionID_(int s_d);

  private native static CHAR NameFromLastDDL_(boolean thisDB);

  private static native int getCharSetID(int kind, String name);

  public static int nCharSetID() {
    return DbmsJava.getCharSetID(getNCharSetID, null);
  }

  public static int ownerID(Class c)
  {
    ClassHandle h = ClassHandle.lookup(c);
    // Maps a loaded class back to its handle and reports the owner number of that handle's schema.
    return h.schema().ownerNumber();
  }

  public static boolean hasAuthorization(Schema s, int[] v) 
  {
    return hasAuthorization(s.ownerNumber(), v);
  }

  public static int startImport(	CHAR     	fullName,
                                int      	flags,
                                int      	type,
                                int      	properties,
                                int      	rawChunkCount,
                                int      	rawByteCount,
                                int      	textChunkCount)
  {
    int  result;

    // An open transfer of either kind blocks a new import, and the returned code says which kind
    // holds the state.
    if (ieName != null)
    {
      return (ieExporting) ? ieErrorAlreadyExporting : ieErrorAlreadyImporting;
    }

      // At least two raw chunks are required
    if (rawChunkCount < 2)
    {
      return ieErrorRawCountMismatch;
    }

      // Call native method
    result = startImport_(fullName, flags, type, properties);
    // A native failure returns before any shared field changes, so no import is left half-open.
    if (result != ieStatusNoError)
    {
      return result;
    }

      // Success - copy data onto global variables
    ieExporting     = false;
    ieName          = fullName;
    ieFlags         = flags;
    ieType          = type;
    ieProperties    = properties;
    // The chunk arrays are sized from the announced counts, and the import chunk calls fill them
    // in order. ieRawByteCount starts at the announced total, and each raw chunk subtracts its
    // length.
    ieRawChunks     = new byte[rawChunkCount][];
    ieTextChunks    = new CHAR[textChunkCount];
    ieNextRawChunk  = 0;
    ieNextTextChunk = 0;
    ieRawByteCount  = rawByteCount;

    return ieStatusNoError;
  }

  private native static int startImport_(CHAR     fullName,
						                             int      flags,
                                         int      type,
                                         int      properties);

  public static int endImport()
  {
    int  result;

    if (ieName == null)
    {
      return ieErrorNotInProgress;
    }
    if (ieExporting)
    {
      return ieErrorAlreadyExporting;
    }

    // If fewer chunks arrived than announced, the native end call is skipped and
    // ieErrorTooFewCalls is returned. For example, rawChunkCount 3 with two importRawChunk calls
    // leaves ieNextRawChunk at 2.
    if ((ieNextRawChunk != ieRawChunks.length) || (ieNextTextChunk != ieTextChunks.length))
    {
      result = ieErrorTooFewCalls;
    }
    else
    {
      result = endImport_(ieName, ieFlags, ieType, ieProperties, ieRawChunks, ieTextChunks);
    }

      // Clear global state
    ieName       = null;
    // State is cleared whether or not the native call ran, so a failed import cannot be resumed
    // and a new start call is accepted.
    ieRawChunks  = null;
    ieTextChunks = null;
    return result;
  }

  private native static int endImport_( CHAR     fullName,
                                        int      flags,
                                        int      type,
                                        int      properties,
                                        byte[][] rawChunks,
                                        CHAR[]   textChunks);


  /**
   * Call between startImport and endImport, once for each announced raw chunk, in order.
   */
  public static int importRawChunk(byte[] chunk, int length)
  {
    // Is an import actually in progress?
    if (ieName == null)
      return ieErrorNotInProgress;

    // Was this truly an import?
    if (ieExporting)
      return ieErrorAlreadyExporting;

    // Check number of calls against number of chunks
    if (ieNextRawChunk >= ieRawChunks.length)
      return ieErrorTooManyCalls;

    // Just squirrel away into table
    ieRawChunks[ieNextRawChunk] = chunk;
    // The slot is counted before the length check below, so a chunk whose length disagrees still
    // keeps its place and is later passed to endImport_; only the return code reports the
    // mismatch.
    ++ieNextRawChunk;

    // Account for length
    if (chunk.length != length)
      return ieErrorRawCountMismatch;
    ieRawByteCount -= length;

    // All done
    return ieStatusNoError;
  }

  public static int importTextChunk(CHAR chunk, int length)
  {
    // Is an import actually in progress?
    if (ieName == null)
      return ieErrorNotInProgress;

    // Was this truly an import?
    if (ieExporting)
      return ieErrorAlreadyExporting;

    // Check number of calls against number of chunks
    if (ieNextTextChunk >= ieTextChunks.length)
      return ieErrorTooManyCalls;

    // Just squirrel away into table
    ieTextChunks[ieNextTextChunk] = chunk;
    // As with raw chunks, the slot counts even when the CHAR length then disagrees with length.
    ++ieNextTextChunk;

    // Account for length
    if (chunk.getLength() != length)
      return ieErrorTextCountMismatch;

    // All done
    return ieStatusNoError;
  }



  public static int startExport(CHAR        shortenedName,
                                CHAR        schemaName,
                                int         flags,
                                int         type,
                                int[]       properties,
                                int[]       rawChunkCount,
                                int[]       rawByteCount,
                                int[]       textChunkCount,
                                int[]       textByteCount)
  {
    // One-element holder arrays act as out parameters: the native start call leaves the chunk
    // arrays in element 0 of each.
    byte[][][]  rawChunksHolder  = new byte[1][][];
    CHAR[][]    textChunksHolder = new CHAR[1][];
    int         result, i;

    if (ieName != null)
    {
      return (ieExporting) ? ieErrorAlreadyExporting : ieErrorAlreadyImporting;
    }

      // Call native method
    result = startExport_(shortenedName, schemaName, flags, type, properties,
                          rawChunksHolder, textChunksHolder);
    // On failure no shared field has changed, so another start call is still accepted.
    if (result != ieStatusNoError)
    { 
      return result;
    }

      // Success - copy data onto statics, compute chunk counts and byte counts
    ieExporting     = true;
    ieName          = shortenedName;
    ieSchema        = schemaName;
    ieFlags         = flags;
    ieType          = type;
    ieProperties    = properties[0];
    ieRawChunks     = rawChunksHolder[0];
    ieTextChunks    = textChunksHolder[0];
    ieNextRawChunk  = 0;
    ieNextTextChunk = 0;

    // Counts go back to the caller through element 0 of each int array. Byte totals add up raw
    // array lengths and CHAR getLength values, so raw chunks of 10 and 6 bytes give
    // rawByteCount[0] = 16.
    rawChunkCount[0]  = ieRawChunks.length;
    textChunkCount[0] = ieTextChunks.length;
    rawByteCount[0]   = 0;
    textByteCount[0]  = 0;
    for (i = 0;  i < ieRawChunks.length;  ++i)
      rawByteCount[0] += ieRawChunks[i].length;
    for (i = 0;  i < ieTextChunks.length;  ++i)
      textByteCount[0] += ieTextChunks[i].getLength();

    return ieStatusNoError;
  }

  private native static int startExport_( CHAR     shortenedName,
                                          CHAR     schemaName,
                                          int      flags,
                                          int      type,
                                          int[]    properties,
                                          byte[][][] rawChunksHolder,
                                          CHAR[][]   textChunksHolder);

  public static int endExport()
  {
    int  result = ieStatusNoError;

    if (ieName == null)
      return ieErrorNotInProgress;
    if (!ieExporting)
      return ieErrorAlreadyImporting;

    // No native call runs here. The chunk check only decides the status, and the state is cleared
    // either way.
    if ((ieNextRawChunk != ieRawChunks.length) || (ieNextTextChunk != ieTextChunks.length))
      result = ieErrorTooFewCalls;

      // Clear global state
    ieName       = null;
    ieSchema     = null;
    ieRawChunks  = null;
    ieTextChunks = null;
    return result;
  }

  public static int exportRawChunk(byte[][] chunk, int[] length)
  {
      // Is an export actually in progress?
    if (ieName == null)
      return ieErrorNotInProgress;

      // Was this truly an export?
    if (!ieExporting)
      return ieErrorAlreadyImporting;

      // Check for too many calls
    if (ieNextRawChunk >= ieRawChunks.length)
    {
      return ieErrorTooManyCalls;
    }

    // Chunks are handed out in the order the native call produced them: the array goes through
    // chunk[0] and its size through length[0].
    chunk[0]  = ieRawChunks[ieNextRawChunk];
    length[0] = chunk[0].length;
    ++ieNextRawChunk;
    return ieStatusNoError;
  }

  public static int exportTextChunk(CHAR[] chunk, int[] length)
  {
      // Is an export actually in progress?
    if (ieName == null)
      return ieErrorNotInProgress;

      // Was this truly an export?
    if (!ieExporting)
      return ieErrorAlreadyImporting;

      // Check for too many calls
    if (ieNextTextChunk >= ieTextChunks.length)
      return ieErrorTooManyCalls;

    chunk[0]  = ieTextChunks[ieNextTextChunk];
    length[0] = (int)chunk[0].getLength();
    ++ieNextTextChunk;
    return ieStatusNoError;
  }

  public static void getLangAndTerr(String[] results)
  {
    // The native call writes its results into the caller's array.
    DbmsJava.langAndTerr(results);
  }

  private native static void langAndTerr(String[] results);

  public native static byte[] getSessionCreateTime(int usr);

  public native static int getSessionSerialNumber(int usr);

  /**
   * Returns the next chunk of the source opened by initGetSourceChunks(),
   * or null when the source is exhausted.
   */
  public static CHAR getSourceChunk()
  {
    // With no open stream, null is returned at once. This happens when initGetSourceChunks did not
    // succeed or an earlier call reached the end.
    if (sourceChunkStream == null)
    {
      return null;
    }

    int nBytesBuffered = 0;
    try
    {
      // Each call reads at most sourceChunkMaxSize (1000) bytes.
      nBytesBuffered = sourceChunkStream.read(sourceChunkByteBuffer, 0, sourceChunkMaxSize);
      if (nBytesBuffered > 0)
      {
        // Decode as UTF8 only to find where malformed input starts
        try
        {
          // Only MalformedInputException changes anything. A full buffer or an unknown character
          // leaves the byte count as read.
          sourceChunkBTC.convert(sourceChunkByteBuffer, 0, nBytesBuffered, sourceChunkCharBuffer, 0, sourceChunkCharBuffer.length);
        }
        catch (ConversionBufferFullException e)
        {
        }
        catch (UnknownCharacterException e)
        {
        }
        catch (MalformedInputException e)
        {
          // Keep only the bytes before the malformed input
          int gotToByte = sourceChunkBTC.nextByteIndex();
          sourceChunkStream.skip(gotToByte - nBytesBuffered);
          // If the malformed sequence starts at byte 0, nBytesBuffered becomes 0 and the next
          // check treats the source as finished.
          nBytesBuffered = gotToByte;
        }
      }
      if (nBytesBuffered > 0)
      {
        byte[] b = sourceChunkByteBuffer;
        // A short read is copied into an array of exactly that size before wrapping; a full
        // 1000-byte read uses the buffer itself.
        if (b.length != nBytesBuffered)
        {
          b = new byte[nBytesBuffered];
          System.arraycopy(sourceChunkByteBuffer, 0, b, 0, nBytesBuffered);
        }
        // Convert from UTF8
        OracleRaw dbCharBytes = convertCharSets(new OracleRaw(b), -3, -4);
        return new CHAR(dbCharBytes.getOracleBytes(), null);
      }
    }
    catch (IOException e)
    { }

    // out of data - close stream, clear state
    try
    {
      // Reached at end of data, on an empty result or after an IOException. Closing the stream and
      // dropping the buffers makes later calls return null.
      sourceChunkStream.close();
    }
    catch (IOException e)  // ignore
    { }        
    sourceChunkStream     = null;
    sourceChunkByteBuffer = null;
    sourceChunkCharBuffer = null;
    return null;
  }


  /**
   * The converter is created once and kept for later sources; the stream and buffers exist only
   * while a source is open.
   */
  private static ByteToCharConverter  sourceChunkBTC        = null;
  private static InputStream          sourceChunkStream     = null;
  private static final int            sourceChunkMaxSize    = 1000;
  private static byte[]               sourceChunkByteBuffer = null;
  private static char[]               sourceChunkCharBuffer = null;

  /**
   * Opens the source of the named object for reading with getSourceChunk().
   * Returns the number of bytes available, or -1 on failure.
   */
  public static int initGetSourceChunks(	String shortName,
                                            CHAR schemaName,
                                            String type)
  {
    Handle  h = Handle.lookup(shortName, schemaName, type);

    // Only SOURCE and CLASS objects qualify. A CLASS is replaced by the object it derives from,
    // and -1 results if it has none.
    if (h == null                                              || 
      ((h.type() != Handle.SOURCE) && (h.type() != Handle.CLASS))) 
      return -1;

    if (h.type() == Handle.CLASS)
    {
      try
      {
	h = h.derivedFrom();
      } 
      catch (ObjectTypeChangedException e)
      {
	h = null;
      } 
      if (h == null)
      {
	  return -1;
      }
    }

    try
    {
    	sourceChunkStream = h.inputStream();
    	if (sourceChunkBTC == null)
      {
     	  sourceChunkBTC = ByteToCharConverter.getConverter("UTF8");
    	} 
      sourceChunkByteBuffer = new byte[sourceChunkMaxSize];
      // The char buffer is maxCharsPerByte times 1000 long, enough to hold the decoding of a full
      // read.
      sourceChunkCharBuffer = new char[sourceChunkBTC.getMaxCharsPerByte() * sourceChunkMaxSize];
      // Returns the stream's available() count. getSourceChunk does not rely on it and reads until
      // a read yields no data.
      return sourceChunkStream.available();
    }
    catch (IOException e)
    {
      return -1;
    }
  }


  public static boolean hasAuthorization(int privilegedId, int[] array) 
  {
    // Returns true as soon as privilegedId equals an entry or holds it as a role; an empty array
    // gives false.
    for (int i = 0; i < array.length; ++i) {
      int id = array[i];
      if (privilegedId == id || hasRole(privilegedId, id))
        return true;
    }
    return false;
  }

  public native static int[] grantedRoles(int owner, boolean defaultOnly);


  static native boolean isRoleEnabled_(int id);

  public static boolean hasRole(int owner, int target) 
  {
    // Role membership is answered by the owner's Schema object, not by the native hasRole_.
    return Schema.lookup(owner).hasRole(target);
  }

  static native  boolean hasRole_(int owner, int target);

  public static String shortName(String longName) {
    return shortName_(longName, false);
  }

  private static native String shortName_(String longName, boolean alwaysQuote);

  /**
  * Returns the resolver of the named object, "default" if it has none,
  * or null if the object has no resolver.
  */
  public static CHAR resolver(String shortName, CHAR schemaName, String type) 
  {
    Handle  h = Handle.lookup(shortName, schemaName, type);
    Resolver  r = null;

    if (h == null || ((h.type() != Handle.SOURCE) && (h.type() != Handle.CLASS)))
      return null;

    try
    {
      r = h.resolver();
    }
    catch (ObjectTypeChangedException e)
    {
      System.err.println(e.getMessage());
      e.printStackTrace();
      return null;
    }

    try
    {
      // A null resolver is reported as "default". Otherwise the first eight characters of the
      // resolver's string form are dropped, and a failure to build the CHAR yields null.
      return new CHAR((r == null) ? "default" : r.toString().substring(8), null);
    }
    catch (SQLException e)
    {
      return null;
    }
  }

  public static String uEscapeName(String name)
  {
     return uEscapeName_(name);
  }

  private native static String uEscapeName_(String name);

  public static int namedCharSetID(String name)
  {
    return getCharSetID(getNamedCharSetID, name);
  }
}
