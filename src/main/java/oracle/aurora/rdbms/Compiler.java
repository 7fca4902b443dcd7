package oracle.aurora.rdbms;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Vector;

import oracle.OracleRaw;
import oracle.OracleString;
import oracle.aurora.compiler.CompilerConnection;
import oracle.aurora.compiler.CompilerInterface;
import oracle.aurora.compiler.Db;
import oracle.aurora.compiler.ExternalEntity;
import oracle.aurora.compiler.SqljInterface;
import oracle.aurora.jdkcompiler.JdkDriver;
import oracle.aurora.security.JServerPermission;
import oracle.aurora.sqljdecl.ParseException;
import oracle.aurora.sqljdecl.SqljDecl;
import oracle.aurora.vm.EnvironmentError;
import oracle.aurora.vm.OracleRuntime;

import sqlj.framework.ide.aurora.AuroraCustomizer;

import sun.tools.java.OracleClassLocation;

/**
* Class Compiler is the interface between DbmsJava and the
* in-server compiler: it compiles sources, scans them for class
* names, customizes SQLJ profiles and drives class resolution.
*
* Each entry point resets the state, does its work and returns
* true if no error was noted; the last error can then be read
* with getNextError().
*/
public class Compiler {

  /**
  * Variable "all" determines whether stack traces of exceptions are printed
  */
  private static boolean all = true;
  /**
  * Variable "theNames" is an enumeration of the class names found while scanning
  */
  private static Enumeration theNames = null;
  /**
  * Variable theCount is the number of items in the enumeration
  */
  private static int theCount = 0;
  /**
  * Variable utf8Source is the source converted to UTF8.
  */
  private static OracleRaw utf8Source = null;
  /**
  * Variable resourceBits is the bits of the resource after processing.
  * For example, a .ser file with "_SJProfile" is customized before the
  * resultant is stored.
  */
  private static OracleRaw resourceBits = null;
  /**
  * errorString is the last error reported.  It is returned in a
  * destructive read.
  */
  private static String   errorString = null;
  /**
  * Class ResolutionDriver is the latest instance of same
  */
  private static ResolutionDriver resolutionDriver = null;
  /**
  * Constant DB_CHAR is a source kind
  */
  public static final int DB_CHAR = 0;
  /**
  * Constant COMPILER_GENERATED is a source kind
  */
  public static final int COMPILER_GENERATED = 1;
  /**
  * Constant NCHAR is a source kind
  */
  public static final int NCHAR = 2;
  /**
  * Constant BINARY is a source kind
  */
  public static final int BINARY = 3;
  /**
  * Constant UTF8 is a source kind
  */
  public static final int UTF8 = 4;
  /**
  * Constant VERIFIER_IN_SESSION is a verification status
  */
  public static final int VERIFIER_IN_SESSION = 1;
  /**
  * Constant VERIFIER_IN_DATABASE is a verification status
  */
  public static final int VERIFIER_IN_DATABASE = 2;
  /**
  * Constant QUERY_CONTROLLED_OPTION returns the state of the controllable option
  */
  private static final int QUERY_CONTROLLED_OPTION = 1;
  /**
  * Constant ENABLE_CONTROLLED_OPTION sets the controllable option
  */
  private static final int ENABLE_CONTROLLED_OPTION = 2;
  /**
  * Constant DISABLE_CONTROLLED_OPTION clears the controllable option
  */
  private static final int DISABLE_CONTROLLED_OPTION = 3;


  /**
  * Method checkLoadPermission() uses JServerPermission to check whether the
  * class may be loaded into its package.
  */
  private static void checkLoadPermission(String name, Schema schema) {
    // The permission name uses the dotted form: "a/b/C" checks "LoadClassInPackage.a.b.C". A
    // denial does not throw. It is noted as the error, so the caller's ok() returns false.
    name = name.replace('/', '.');
    String what = "LoadClassInPackage." + name;
    try {
      JServerPermission.check(what);
    }
    catch (SecurityException eep) {
      noteError("User has attempted to load a class (" + name + ") into a restricted package." +
                " Permission can be granted using " +
                " dbms_java.grant_permission(<user>, LoadClassInPackage...");
    }
  }

  /**
  * Method classResolved() records a resolved class with the
  * current resolution driver, if any.
  * 
  * @param name is the name of the class resolved
  */
  public static void classResolved(OracleString name, int schema, int id, boolean already) {
    // This does nothing outside a resolution, that is before setNumberOfClassesResolved or after
    // another entry point has reset the driver.
    if (resolutionDriver == null)
      return;
    resolutionDriver.set(id, name.toString(), Schema.lookup(schema), already);
  }

  /**
  * Method compile() compiles the named source.  We are to return
  * true if everything goes well; otherwise error information can be
  * read with getNextError().
  *
  * @param name is the provided name of the source (or resource) object
  */
  public static boolean compile(OracleString name, int schema) {
    // All state is static, and each entry point starts with reset(). Results such as names,
    // source, resource and errors must be read before the next entry point runs. An
    // EnvironmentError is recorded and rethrown. Any other throwable only becomes the error
    // string.
    reset();
    try {
      doCompile(name);
    }
    catch (EnvironmentError ee) {
      noteThrow(ee);
      throw ee;
    }
    catch (Throwable ex) {
      noteThrow(ex);
    }
    return ok();
  }

  /**
  * Method compileOptions() creates an array of strings from stored
  * compiler options.  The SQLJ options are added if addSqljOptions is set.
  *
  *  Options produced ...
  *   -checkfilename=false
  *   -sqlj.url
  *   -sqlj.user
  *   -sqlj.password
  *   -sqlj.warn
  *   -nolocator
  *   -g
  */
  private static String[] compileOptions(String source, boolean addSqljOptions)
  {
    Vector<String> defaultOptions = new Vector<String>();

    // The connection options are added only when "online" is exactly "true". A failed option
    // lookup counts as unset.
    if (addSqljOptions) {
      defaultOptions.addElement("-checkfilename=false");
      String value = null;
      try { value = CompilerOptions.get(source,"online"); } catch (SQLException e) {}
      if (value != null && value.equals("true")) {
        defaultOptions.addElement("-sqlj.url=jdbc:oracle:kprb:@");
        defaultOptions.addElement("-sqlj.user=kprb");
        defaultOptions.addElement("-sqlj.password=none");
      }
      defaultOptions.addElement("-sqlj.warn=all,noportable,noverbose");
    }

    /**
    * Turn off locator information if the "locator" option is 'false'
    */
    String value = null;
    // "-nolocator" is added only for an exact "false", and "-g" only for an exact "true".
    try { value = CompilerOptions.get(source,"locator"); } catch (SQLException e) {}
    if (value != null && value.equals("false")) {
      defaultOptions.addElement("-nolocator");
    }

    /**
    * Add debug information if the "debug" option is 'true'
    */
    value = null;
    try { value = CompilerOptions.get(source,"debug"); } catch (SQLException e) { }
    if (value != null && value.equals("true"))
      defaultOptions.addElement("-g");

    String[] result = new String[defaultOptions.size()];
    defaultOptions.copyInto(result);
    return result;
  }

  /**
  * Method copyIO() copies an input reader to an output writer.  This
  * happens to be used in doCreateSource() but is handy.
  */
  private static void copyIO(Writer output, Reader input) throws IOException {
    int result = 0;
    char[] buffer = new char[4096];
    // read returns -1 at end of input, which ends the loop. Zero-length reads write nothing.
    while (result >= 0) {
      result = input.read(buffer);
      if (result > 0) {
        output.write(buffer, 0, result);
      }
    }
  }

  /**
  * Method createClassfile() is called with class bits for
  * a given class.
  *
  * @param name is the provided name of the class
  * @param bits is the class file image
  */
  public static boolean createClassfile
    (OracleString name, int schema, OracleRaw bits)
  {
    reset();
    try {
      // Unlike the other entry points, an EnvironmentError here is kept as the error and not
      // rethrown.
      doCreateClassfile(name, schema, bits);
    }
    catch (Throwable ex) {
      noteThrow(ex);
    }
    return ok();
  }

  /**
  * Method createResource() is called with the bits in
  * an arbitrary resource (e.g., .ser file).  We need to
  * return true if we succeed; otherwise an error message
  * can be read with getNextError().
  *
  * @param sname is the provided name of the resource object
  * @param type is the kind of resource
  * @param bits is that which is manipulated
  */
  public static boolean createResource(OracleString sname, int schema, int type, OracleRaw bits) {
    reset();
    // Set before the name check, so getResource returns the original bits for any resource that is
    // not a profile.
    resourceBits = bits;
    try {
      String name = sname.toString();
      // Both '/' and the platform separator become '.': "a/b/X_SJProfile0.ser" becomes
      // "a.b.X_SJProfile0.ser".
      name = name.replace('/', '.').replace(File.separatorChar, '.');
      // Profile name check
      if (isProfileName(name)) {
        resourceBits = customizeProfile(name, bits);
      }
    }
    catch (EnvironmentError ee) {
      noteThrow(ee);
      throw ee;
    }
    catch (Throwable ex) {
      noteThrow(ex);
      ex.printStackTrace();
    }
    return ok();
  }

  /**
  * Method createSource is called with the bits of a source.  We
  * need to return true if we succeed; on failure an error message
  * can be read with getNextError().
  *
  * @param name is the provided name of the source
  * @param type is the kind (e.g., NCHAR) of source
  * @param bits is that which is manipulated
  */
  public static boolean createSource
    (OracleString name, int schema, int type, OracleRaw bits)
  {
    reset();
    try {
      doCreateSource(name, type, bits);
    }
    catch (EnvironmentError ee) {
      noteThrow(ee);
      throw ee;
    }
    catch (Throwable ex) {
      noteThrow(ex);
    }
    return ok();
  }

  /**
  * Method customizeProfile runs the SQLJ customizer over a serialized profile.
  */
  private static OracleRaw customizeProfile(String name, OracleRaw ser) {
    // Get the contents as bytes
     byte[] b = ser.getOracleBytes();

     // Call the oracle-customizer
     byte[] r = b;
     try {
       // If customization throws, r stays b, so the original object is returned and the error is
       // noted.
       r = AuroraCustomizer.customize(name, b, Schema.currentSchema());
     } catch (Exception ex) {
       ex.printStackTrace();
       noteError(ex.getMessage());
     }
     OracleRaw o = ser;
     // If the input and output are not identical
     // then we made a change.  Recreate the object.
     if (b != r) o = new OracleRaw(r);

     return o;
  }

  /**
  * Method doCompile() is called by Compiler.compile() with
  * the source name to be compiled.
  *
  * @param sourceName is the provided name of the source object
  */
  private static void doCompile(OracleString sourceName) throws IOException {

    /**
    * Allow memory to grow
    */
    setMemory();

    /**
    * Instantiate SqljInterface over the locator interface
    */
    OracleLocatorInterface locatorInterface = new OracleLocatorInterface();
    // Entities come from the locator interface, while the compiler sees it wrapped in
    // SqljInterface with SQLJ options added.
    CompilerInterface face = locatorInterface;
    ExternalEntity[] entities = new ExternalEntity[1];
    entities[0] = locatorInterface.getTopLevelSource(sourceName.toString());

    face = new SqljInterface(locatorInterface);
    String[] optionStrings = compileOptions(sourceName.toString(), true);

    /**
    * Instantiate a JdkDriver for this compilation.
    */
    JdkDriver compiler = new JdkDriver(face, "Aurora Compiler In Server");

    /**
    * Do a compilation; then record the result.
    */
    boolean result = compiler.compile(optionStrings, entities);
    if (!result) {
      noteError("Compilation of " + sourceName + " failed" + locatorInterface.errors());
    }
    // The result is recorded on the locator interface on both success and failure, before the
    // interface is closed.
    locatorInterface.setOk(result);
    face.close();
  }


	/**
	* Method doCreateClassfile() is called when a class file is created.
	*
	* @param name is the provided name of the class
	* @param bits is the class file image
	*/
	private static void doCreateClassfile
      (OracleString name, int schema, OracleRaw bits)
  {
		/**
		* Check that the class may be loaded into its package
		*/
		Schema s = Schema.lookup(schema);
		// Only the permission check runs here, and a denial is noted rather than thrown.
		checkLoadPermission(name.toString(), s);
	}


  /**
  * Method doCreateSource is called to make source known.  The source
  * is converted to UTF8 according to its kind and then scanned for
  * the names of the classes it declares.
  *
  * @param name is the provided name of the source object
  * @param type is the kind (e.g., NCHAR) of source
  * @param source is that which is manipulated
  */
  private static void doCreateSource(OracleString name, int type, OracleRaw source) {

    /**
    * Convert from source encoding into UTF8 if needed
    */
    switch (type) {
    // BINARY is decoded with the stored "encoding" option, or the platform default when none is
    // set. COMPILER_GENERATED, UTF8 and unknown kinds are kept as they are.
    case DB_CHAR:
      utf8Source = DbmsJava.convertDatabaseCharsToUtf8(source);
      break;
    case NCHAR:
      utf8Source = DbmsJava.convertNCharsToUtf8(source);
      break;
    case BINARY:
      {
        String enc = getEncoding(name.toString());
        try {
          InputStream in = source.getOracleStream();
          Reader r = (enc == null ? new InputStreamReader(in) 
                                  : new InputStreamReader(in,enc));
          ByteArrayOutputStream out = new ByteArrayOutputStream();
          Writer w = new OutputStreamWriter(out, "UTF8");
          copyIO(w,r);
          // Closing the writer flushes the encoded bytes into out before toByteArray reads them.
          w.close();
          utf8Source = new OracleRaw(out.toByteArray());
        } 
        catch (IOException ex) {
          noteThrow(ex);
        }
      }
      break;
    default:
      utf8Source = source;
      break;
    }

    /**
    * Scan UTF8 source to get class names
    */
    try {
      //  Scan the utf8 source entity.
      InputStream utf8stream = utf8Source.getOracleStream();
      Reader readerForParser = new InputStreamReader
        (utf8stream, "UTF8");

      String filename = name.toString();

      filename = OracleClassLocation.pathToFilename(filename);
      SqljDecl parser = doScan(filename, readerForParser);
      // parser is null after a parse error, and names and count then stay as reset() left them.
      if (parser != null) {
	//  Save names and count
	theNames = parser.getClassDecls();
	theCount = parser.getClassDeclsSize();
      }
    }
    catch (Exception ex) {
      noteThrow(ex);
    }
  }

	/**
	* Method doDropClassfile removes the MD5 record of a dropped class file
	*/
	private static void doDropClassfile(OracleString classfileName) throws SQLException {
		String shortName = DbmsJava.shortName(classfileName.toString());
		if (shortName == null) {
			shortName = classfileName.toString();
		}
		Connection conn = new CompilerConnection().getConnection();
		PreparedStatement del = conn.prepareStatement("DELETE FROM JAVA$CLASS$MD5$TABLE WHERE NAME = ? ");
		del.setString(1, classfileName.toString());
		// A failed delete is ignored. The statement is still closed and the commit still runs.
		try { del.execute(); } catch (SQLException ex) {} finally { del.close(); }
		conn.commit();
	}

  /**
  * Method doScan() scans for classes in the source stream.
  */
  private static SqljDecl doScan(String name, Reader in) {
    SqljDecl scanner = null;
    try {
      // Strip any directory part from the name

      int x = name.lastIndexOf("/");
      // Only the last path part is kept: "a/b/C.java" becomes "C.java". A name whose only '/' is
      // at index 0 is kept whole.
      if (x > 0) name = name.substring(x+1);

      scanner = SqljDecl.run(name, in);
    }
    catch (ParseException ex) {
      noteError(ex.getMessage());
    }
    return scanner;
  }

  /**
  * Method dropClassfile informs the compiler that a class file is being dropped.
  *
  * @param name is the provided name of the class file
  */
  public static boolean dropClassfile(OracleString name, int schema) {
    reset();
    try {
      doDropClassfile(name);
    }
    catch (EnvironmentError ee) {
      noteThrow(ee);
      throw ee;
    }
    catch (Throwable ex) {
      noteThrow(ex);
    }
    return ok();
  }

  /**
  * Method dropResource informs the compiler that a 
  * resource is being dropped.
  *
  * @param name is the provided name of the resource object
  */
  public static boolean dropResource(OracleString name, int schema) {
    reset();
    return ok();
  }

  /**
  * Method dropSharedData() informs the compiler that shared data
  * is being dropped.
  *
  * @param name is the provided name of the shared data object
  */
  public static boolean dropSharedData(OracleString name, int schema) {
    reset();
    return ok();
  }

  /**
  * Method dropSource informs the compiler that a source is being dropped.
  *
  * @param name is the provided name of the source object
  */
  public static boolean dropSource(OracleString name, int schema) {
    reset();
    return ok();
  }

  /**
  * Method dumpArray is a utility to dump a byte array.
  */
  private static void dumpArray(String what, byte[] b) {
    Db.output(what);
    Db.push();
    int l = b.length;
    // Prints 16 bytes per line in hex without zero padding, so 0x0A prints as "a".
    for (int x = 0; x < l; x += 16) {
      StringBuffer buf = new StringBuffer();
      for (int y = 0; y < 16 && (x + y) < l ; y++) {
        int i = b[x + y] & 0xFF;
        buf.append(Integer.toHexString(i));
        buf.append(' ');
      }
      Db.output(buf.toString());
    }
    Db.pop();
  }

  /**
  * Method dumpString is a utility to dump the low bytes of a string's characters.
  */
  private static void dumpString(String what, String b) {
    Db.output(what);
    char[] c = new char[b.length()];
    b.getChars(0, c.length, c, 0);
    Db.push();
    int l = c.length;
    for (int x = 0; x < l; x += 16) {
      StringBuffer buf = new StringBuffer();
      for (int y = 0; y < 16 && (x + y) < l ; y++) {
        // Only the low 8 bits of each char are shown: U+263A prints as "3a".
        int i = c[x + y] & 0xFF;
        buf.append(Integer.toHexString(i));
        buf.append(' ');
      }
      Db.output(buf.toString());
    }
    Db.pop();
  }

  /**
  * Method getClassBytes returns the bytes of a class from the
  * resolution driver, or null if there are none.
  *
  * @param index the index of the class
  */
  public static OracleRaw getClassBytes(int index)
    throws IOException
  {
    if (resolutionDriver == null)
      return null;
    byte[] bits = resolutionDriver.getClassBytes(index);
    // With a driver present, a class with no bytes still returns null.
    return bits == null ? null : new OracleRaw(bits);
  }


  /**
  * Method getEncoding() looks up the stored source encoding option
  */
  private static String getEncoding(String name) {
    String result = null;
    try {
      result = CompilerOptions.get(name.replace('/', '.'),"encoding");
    }
    catch (SQLException ex) {
      noteError(ex.getMessage());
    }
    return result;
  }

  /**
  * Method getNextError returns the last error, if any, and clears it.
  */
  public static OracleString getNextError() {
    // This is a destructive read: a second call returns null until a new error is noted.
    OracleString result = errorString == null ? null : new OracleString(errorString);
    errorString = null;
    return result;
  }

  /**
  * Method getNextError is the counterpart of resolution.  It is called repeatedly
  * until it returns null.
  *
  * index retrieves the next error.
  */
  public static OracleString getNextError(int index) {
    String s;
    // A pending error string is returned before any driver error. A resolution driver is required
    // once no error is pending.
    if (errorString != null) {
      s = errorString;
      errorString = null;
    }
    else {
      s = resolutionDriver.getNextError(index);
    }
    return s == null ? null : new OracleString(s + '\n');
  }

  /**
  * Method getNextName is the counterpart to doCreateSource, which retrieves the classes
  * that the last source object defined.  This method is called repeatedly until it returns
  * null.
  *
  */
  public static OracleRaw getNextName() {
    String value = null;
    if (theNames != null) {
      if (theNames.hasMoreElements()) {
        value = (String)theNames.nextElement();
      }
      else {
        // Once exhausted, theNames is cleared and every later call returns null.
        theNames = null;
      }
    }
    OracleRaw result = null;
    if (value != null) {
      try {
        result = new OracleRaw(value.getBytes("UTF8"));
      }
      catch (UnsupportedEncodingException ex) {
        result = new OracleRaw(value.getBytes());
      }
    }
    return result;
  }

  /**
  * Method getNextWarning returns the next resolution warning for a class.
  */
  public static OracleString getNextWarning(int index) {
    // Requires a resolution driver from setNumberOfClassesResolved.
    String s = resolutionDriver.getNextWarning(index);
    return s == null ? null : new OracleString(s + '\n');
  }

  /**
  * Method getParseCount is the counterpart to doCreateSource.
  */
  public static int getParseCount() {
    // The count from the last scan. It is 0 after reset() or after a failed scan.
    return theCount;
  }

  /**
  * Method getResource is the counterpart to createResource.
  */
  public static OracleRaw getResource() {
    return resourceBits;
  }

  /**
  * Method getSource is the counterpart to doCreateSource.
  */
  public static OracleRaw getSource() {
    return utf8Source;
  }

  /**
  * Method isProfileName is used to check for special .ser file names
  */
  private static boolean isProfileName(String name) {
    // Both conditions must hold: "p.Foo_SJProfile0.ser" is a profile, while "p.Foo.ser" and
    // "p.Foo_SJProfile0.txt" are not.
    boolean result = true;
    if (!name.endsWith(".ser"))
      result = false;
    int x = name.lastIndexOf("_SJProfile");
    if (x < 0)
      result = false;
    return result;
  }

  /**
  * Method noteError is called generally to set errorString, the 
  * last error message.
  */
  private static void noteError(String message) {
    errorString = message;
  }


  /**
  * Method noteThrow is used to store the last Exception and print its stack
  */
  private static void noteThrow(Throwable ex) {
    // Overwrites any earlier error, so only the last one is kept.
    errorString = ex.toString();
    if (all) {
      ex.printStackTrace();
    }
  }

  /**
  * Method ok() returns true if no error was noted
  */
  private static boolean ok() {
    return errorString == null;
  }

  /**
  * Method optionController queries or toggles a verifier option
  * after a permission check.
  */
  public static boolean optionController(int code, int value) {
    // this is just a security check
    JServerPermission.check("Verifier");
    // The permission check throws before the native call when it is denied.
    return optionController_(code, value);
  }

  private native static boolean optionController_(int code, int value);

  /**
  * Method reset() is called to reset the static state
  */
  private static void reset() {
    theNames = null;
    theCount = 0;
    utf8Source = null;
    resourceBits = null;
    errorString = null;
    resolutionDriver = null;
  }

  /**
  * Method sessionOptionController() enables or disables the option and
  * returns its previous state.
  */
  public static int sessionOptionController(int value) {
    // Any nonzero value asks for enable. The native result, the state before, is returned as 1 or 0.
    int what = value != 0 ? ENABLE_CONTROLLED_OPTION : DISABLE_CONTROLLED_OPTION;
    boolean old = optionController(what, QUERY_CONTROLLED_OPTION);
    return (old == true) ? 1 : 0;
  }

  /**
  * Method setMemory() sets the maximum memory size to 64MB when it is below 128MB.
  */
  private static void setMemory() {
    try {
      String enc = System.getProperty("file.encoding");
      // A SecurityException is ignored, so the work goes on with the current memory limit.
      AccessController.doPrivileged(new PrivilegedAction() {
        public Object run() {
          long max = OracleRuntime.getMaxMemorySize();
          // 2 * 64 * 1024 * 1024 is 134217728 (128 MB). Any limit below that is set to 67108864
          // (64 MB), and limits at or above 128 MB are left as they are.
          if (max < 2 * 64 * 1024 * 1024)
          OracleRuntime.setMaxMemorySize(64 * 1024 * 1024);
          return null;  
        }
      });
    }
    catch (SecurityException exx) {
    }
  }

  /**
  * Method setNumberOfClassesResolved is called to size the
  * resolution. 
  * 
  * @param numberResolved is the number of classes under consideration.
  */
  public static void setNumberOfClassesResolved(int numberResolved) {
    try {
      // Any earlier driver is dropped. If construction fails, the driver stays null: classResolved
      // then does nothing, getClassBytes returns null and verificationStatus returns
      // VERIFIER_IN_DATABASE.
      reset();
      setMemory();
      resolutionDriver = new ResolutionDriver(numberResolved);
    }
    catch (Throwable ex) {
      noteThrow(ex);
    }
  }

  /**
  * Method verificationStatus returns the verification status of a class,
  * VERIFIER_IN_DATABASE if there is no resolution driver or on error.
  *
  * @param index it the index of the class for which we query status
  */
  public static int verificationStatus(int index) {
    if (resolutionDriver == null)
      return VERIFIER_IN_DATABASE;
    int status;
    try {
      status = resolutionDriver.verificationStatus(index);
    }
    catch (Throwable ex) {
      // A failed query is noted as the error and reported as VERIFIER_IN_DATABASE.
      noteThrow(ex);
      status = VERIFIER_IN_DATABASE;
    }
    return status;
  }
}
