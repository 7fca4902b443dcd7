/*
 * Runs the per-class step of resolution over numbered slots. set fills a slot with a class name,
 * schema and derived flag; verificationStatus then either strips the class or verifies and
 * optimizes its bytecode; getClassBytes, getNextError and getNextWarning read the outcome back
 * from that slot. All slots share one Verifier and ByteCodeOptimizer, built over a
 * DbmsCompilerInterface for the no-schema realm that prints to System.out. Slots must be checked
 * in ascending index order, because checking a slot drops the state of the slot before it.
 */
package oracle.aurora.rdbms;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Vector;

import oracle.aurora.classverifier.Mutable;
import oracle.aurora.classverifier.Verifier;
import oracle.aurora.classverifier.VerifierClass;
import oracle.aurora.classverifier.VerifierCode;
import oracle.aurora.classverifier.VerifierException;
import oracle.aurora.compiler.Db;
import oracle.aurora.compiler.QName;
import oracle.aurora.util.classfile.Raw;
import oracle.aurora.util.tools.ToolException;
import oracle.aurora.vm.ByteCodeOptimizer;

class ResolutionDriver {
  
  boolean                   printStack               = false;
  Verifier                  verifier;
  ByteCodeOptimizer         byteCodeOptimizer;
  DbmsCompilerInterface     face;
  /**
   * Sized once by the constructor; an index outside 0 to number-1 throws
   * ArrayIndexOutOfBoundsException.
   */
  ResolutionState           resolutionStates []; // ResolutionState indexed by class index
  /**
   * Passed to the Verifier and used as the base flags for each verify call; a per-class WARN_ONLY
   * is ORed into a local copy, so this field never changes.
   */
  int                       categories                = 3391;
  
  ResolutionDriver (int number) {
    resolutionStates = new ResolutionState [number];
    face = new DbmsCompilerInterface
      (DbmsRealm.theNoSchema, System.out);
    face.setForCompiler (true);
    verifier = new Verifier (face, categories);
    byteCodeOptimizer = new ByteCodeOptimizer (verifier);
  }

  /**
   * Prints bytes as hex, 16 per line, indented between push and pop; each byte is masked to 0..255
   * and not padded, so 0x0A prints as "a".
   */
  private static void dumpArray (String name, byte[] bytes) {
    Db.output (name);
    Db.push();
    for (int x = 0; x < bytes.length; x += 16) {
      StringBuffer accum = new StringBuffer ();
      for (int y = 0; y < 16 && x + y < bytes.length; y++) {
        accum.append (Integer.toHexString (bytes [x+y] & 0xFF));
        accum.append (' ');
      }
      Db.output (accum.toString ());
    }
    Db.pop();
  }
  byte[] getClassBytes (int index) throws java.io.IOException {
    return resolutionStates [index].getClassBytes();
  }

  String getName (int index) {
    return resolutionStates [index].getName();
  }

  String getNextError (int index) {
    return resolutionStates [index].getNextError();
  }

  String getNextWarning (int index) {
    return resolutionStates [index].getNextWarning();
  }

  void set (int index, String className, Schema schema, boolean derivedp) {
    resolutionStates [index] = new ResolutionState (className, schema, derivedp);
  }
  
  /**
   * Clearing slot index-1 lets its verifier class and bytes be collected; reading that slot
   * afterwards throws NullPointerException. Index 0 releases nothing.
   */
  int verificationStatus (int index) {
    /* release the verifier state of the previous class */
    if (index > 0)
      resolutionStates [index - 1] = null;
    return resolutionStates [index].verificationStatus ();
  }


  class ResolutionState {
    String      name;
    Schema      schema;
    boolean     derivedp;
    Enumeration errors;
    Enumeration warnings;
    byte[]      newBytes;
    VerifierClass verifierClass;

    ResolutionState (String name, Schema schema, boolean derivedp) {
      this.name     = name;
      this.schema   = schema;
      this.derivedp = derivedp;
    }

    byte[] getClassBytes () {
      return newBytes;
    }

    String getName () {
      return name;
    }
    
    /**
     * Each call consumes one entry; null means no errors were recorded or all have been read.
     */
    String getNextError () {
      String err = null;
      if (errors != null && errors.hasMoreElements ()) {
        Object ex = errors.nextElement ();
        if (ex instanceof Throwable) {
          err = ((Throwable)ex).getMessage ();
          if (ResolutionDriver.this.printStack)
            ((Throwable)ex).printStackTrace ();
        } else
          err = ex.toString ();
      }
      return err;
    }

    String getNextWarning () {
      String warn = null;
      if (warnings != null && warnings.hasMoreElements ()) {
        Object ex = warnings.nextElement ();
        if (ex instanceof Throwable) {
          warn = ((Throwable)ex).getMessage ();
          if (ResolutionDriver.this.printStack)
            ((Throwable)ex).printStackTrace();
        } else 
          warn = ex.toString ();
      }
      return warn;
    }

    /**
     * Replaces any earlier errors, so the exception becomes the only one reported.
     */
    private void noteError (Exception ex) {
      Vector v = new Vector ();
      v.addElement (ex);
      errors = v.elements ();
    }

    /**
     * When this source object exists in the system schema, every class is only stripped and never
     * verified.
     */
    private boolean stripOnly () {
      SourceHandle s =
        Handle.lookupSource ("JAVA$RMJVM$SRC", Schema.systemSchema);
      return (s != null);
    }

    /**
     * Rewrites the class bytes with stripAurora and stores them; an IO or tool failure returns 1
     * without recording an error and leaves newBytes null.
     */
    private int stripStatus () {
      try {
        ClassHandle handle = Handle.lookupClass (name, schema);
        Raw.Class raw = new Raw.Class (handle.inputStream ());
        Mutable mutable = new Mutable (raw);
        mutable.stripAurora ();
        newBytes = mutable.getRaw ().classfile ();
        return 0;
      }
      catch (java.io.IOException e) {
        return 1;
      }
      catch (ToolException e) {
        return 1;
      }
    }

    /**
     * Returns 0 for no findings, 1 for warnings only and 2 for errors or failure.
     */
    int verificationStatus () {

      // really only doing strip
      if (stripOnly ())
        return stripStatus ();

      int result = 0;
      // Derived classes skip verification and return 0 with newBytes left null.
      if (!derivedp) {
        try {
          ClassHandle handle = Handle.lookupClass (name, schema);
          ExternalEntityClassHandle e =
            new ExternalEntityClassHandle(handle, new QName(name));
          verifierClass = verifier.verifierClass (e);
          int c = categories;
          // A SQLException while reading the option leaves the default flags in force.
          try {
            if ("true".equals (CompilerOptions.get (name, "verifier_warn_only")))
              c |= Verifier.WARN_ONLY;
          }
          catch (SQLException ignore) {
            /* catch but ignore */
          }
          boolean ok = verifierClass.verify (name.replace('/', '.'), c);
          if (ok == false)
            result = 2;
          // A non-null error list forces 2 even when verify returned true.
          if (verifierClass.getErrors() != null) {
            result = 2;
            errors = verifierClass.getErrors().elements ();
          } 
          if (verifierClass.getWarnings() != null) {
            warnings = verifierClass.getWarnings().elements ();
            // Warnings raise the result only from 0, so errors plus warnings stay at 2.
            if (result < 1)
              result = 1;
          } 
          VerifierCode[] codes = verifierClass.getCodes();
          // Every method's code is optimized with the current status, even 2, and analysis is
          // reset only after all have been optimized.
          for (int x = 0; x < codes.length; x++)
            byteCodeOptimizer.optimize (codes[x], verifierClass, result);
          for (int x = 0; x < codes.length; x++)
            codes[x].resetAnalysis ();
          // newBytes is set only when verification or optimization modified the class; otherwise
          // getClassBytes returns null.
          if (verifierClass.isModified()) {
            ByteArrayOutputStream bstream = new ByteArrayOutputStream ();
            verifierClass.write (bstream);
            bstream.close ();
            newBytes = bstream.toByteArray ();
          }
          return result;
        } 
        catch (VerifierException ex) {
          // The failure becomes the only error, and the result 2 reaches the final return.
          noteError (ex);
          result = 2;
        } 
        catch (IOException ex) {
          noteError (ex);
          result = 2;
        }
      } 
      return result;
    }
  }
}
