/*
 * Wraps a class object stored in a schema: create stores class bytes through a native call, and
 * lookup or intern turn a loaded Class or a filled HandleHolder back into a handle. Native calls
 * fill a HandleHolder with either an existing handle or the name, owner and index from which a new
 * one is built. Other methods load the class, read and set native-compilation names and flags as
 * CHAR values, and expose the stored bytes either raw or passed back through the verifier.
 */
package oracle.aurora.rdbms;

import java.io.IOException;
import java.io.InputStream;

import oracle.aurora.classverifier.Verifier;
import oracle.sql.CHAR;

public final
class ClassHandle
    extends ReferencingHandle
{
    ClassHandle(String name, Schema schema, long index) {
	super(name, schema, index);
    }


    private static native void create(byte[] classBytes, int wantSchema, String[] wantPattern, int[] wantOwner, boolean wantVerify, boolean useExisting, oracle.aurora.rdbms.HandleHolder h, String stamp)
	throws oracle.aurora.rdbms.NameInUseException, oracle.aurora.rdbms.WouldReplaceException, oracle.aurora.rdbms.ModifyPermissionException;

    public static ClassHandle create(byte[] classBytes,
				     Schema wantSchema,
				     Resolver wantResolver,
				     boolean wantVerify,
				     boolean useExisting)
	throws oracle.aurora.rdbms.NameInUseException, oracle.aurora.rdbms.WouldReplaceException, oracle.aurora.rdbms.ModifyPermissionException
    {
	// A null schema means the current one; a NoSchema is rejected before any native work.
	if (wantSchema == null) {
	    wantSchema = Schema.currentSchema();
	}

	if (wantSchema instanceof NoSchema) {
	    throw new IllegalArgumentException("Schema instanceof NoSchema");
	}

	if (wantResolver == null) {
	    wantResolver = Resolver.defaultResolver();
	}
	
	int wantOwner = wantSchema.ownerNumber();
	// Native create puts either an existing handle or the name and index for a new one in h.
	HandleHolder h = new HandleHolder();
	create(classBytes, wantOwner,
	       wantResolver.patterns(),
	       wantResolver.ownerNumbers(),
	       wantVerify,
	       useExisting,
	       h,
	       "ClassHandle.create in schema "+wantSchema.toString());
	ClassHandle ch = (ClassHandle) h.handle;
	if (ch == null) {
	    ch = new ClassHandle(h.name, wantSchema, h.index);
	}
	// The returned handle keeps the caller's class bytes, whether it was reused or new.
	ch.data = classBytes;
	return ch;
    }

    public oracle.aurora.rdbms.SourceHandle derivedFrom() throws ObjectTypeChangedException {
        return doDerivedFrom();
    }

    private native byte[] getNcompDllName();
    public CHAR getNcompDllNameAsCHAR() { return new CHAR(getNcompDllName(), null); }

    private native byte[] getNcompFunctionName();
    public CHAR getNcompFunctionNameAsCHAR() { return new CHAR(getNcompFunctionName(), null); }
    public native boolean getNcompIsAllowed();
    public native boolean getNcompIsEnabled();
    private native byte[] getNcompLibName();
    public CHAR getNcompLibNameAsCHAR() { return new CHAR(getNcompLibName(), null); }
    private native byte[] getNcompSourceName();
    public CHAR getNcompSourceNameAsCHAR() { return new CHAR(getNcompSourceName(), null); }


    public static ClassHandle intern(HandleHolder h) {
	ClassHandle ch = (ClassHandle) h.handle;
	if (ch == null) {
	    // Only when no handle came back: the owner number picks the schema, and if none is found
	    // the result is null.
	    Schema s = Schema.lookupFixed(h.ownerNumber);
	    if (s != null) {
		ch = new ClassHandle(h.name, s, h.index);
	    }
	}
	return ch;
    }

    public Class loadClass(boolean onlyIfAlreadyLoaded)
	throws java.lang.ClassNotFoundException, ObjectTypeChangedException
    {
	// The stamp is this handle's text plus ".loadClass"; done starts false.
	return loadClass(onlyIfAlreadyLoaded, ""+this+".loadClass", false);
    }
    
    public Class loadClass()
	throws java.lang.ClassNotFoundException, ObjectTypeChangedException
    {
	return loadClass(false);
    }
    
    private native Class loadClass(boolean onlyIfAlreadyLoaded, String stamp, boolean done)
	throws ObjectTypeChangedException, ClassNotFoundException;

    /**
     * @return <code>null</code> if <code>c</code> is not known to this
     * interface.
     */
    public static ClassHandle lookup(Class c) {
	HandleHolder h = new HandleHolder();
	
	// A null class gets null without any native call.
	if (c == null || !lookup(c, h)) {
	    return null;
	}
	
	return intern(h);
    }

    private static boolean lookup(Class c, HandleHolder h) {
        return lookup_(c, h);
    }

    private static native boolean lookup_(Class c, HandleHolder h);

    public boolean setNcompFunctionName(CHAR chr_name) {
        return setNcompFunctionName(chr_name.shareBytes());
    }

    private native boolean setNcompFunctionName(byte[] bs);
    public native boolean setNcompIsAllowed(boolean allowed);
    public native boolean setNcompIsEnabled(boolean enabled);

    public boolean setNcompLibName(CHAR chr_name) {
        return setNcompLibName(chr_name.shareBytes());
    }

    private native boolean setNcompLibName(byte[] bs);

    public boolean setNcompSourceName(CHAR chr_name) {
        return setNcompSourceName(chr_name.shareBytes());
    }

    private native boolean setNcompSourceName(byte[] bs);

    public void setResolver(Resolver newResolver)
	throws ObjectTypeChangedException
    {
	doSetResolver(newResolver);
    }

    public InputStream transformedInputStream()
        throws IOException
    {
        // The stored stream as held; untransformedInputStream below undoes the verifier's
        // transform on the same stream.
        return super.inputStream();
    }


    public int type() { return CLASS; }
    
    public InputStream untransformedInputStream()
	throws IOException
    {
	// Stored names use '/' separators and the verifier gets the dotted form, e.g. a/b/C becomes
	// a.b.C; it reports through a compiler interface for this handle's schema that writes to
	// System.out.
	return Verifier.untransform(name().replace('/', '.'),
				    super.inputStream(),
				    new DbmsCompilerInterface(schema(),
							      System.out));
    }
}
