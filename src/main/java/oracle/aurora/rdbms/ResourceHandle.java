package oracle.aurora.rdbms;

import java.io.UnsupportedEncodingException;

import sun.io.CharToByteConverter;
import sun.io.MalformedInputException;

/**
  ResourceHandle corresponds to the /RESOURCE subdirectory of the DBMS
  Java namespace.  At present, resources may be created, but not accessed.
 */
public final class ResourceHandle extends Handle {
    /**
      Internal use only. See instead {@link DbmsJava#getHandle}.
     */
    ResourceHandle(String name, Schema schema, long index) {
        super(name, schema, index);
    }
    /**
        @param data the file data to write to the resource handle.
	@param name the name of the new file (or resource handle), e.g. <code>
	oracle/aurora/demo/foo.bar</code>
	@param schema is a <code>Schema</code> object or <code>null</code> 
	(<code>null</code> indicates the current schema).
	@param replace true to throw <code>WouldReplaceException</code> if an 
	object with the same name already exists.
        @exception NameInUseException an object already exists with that name.
        @exception WouldReplaceException A Java resource of the same name exists
	(and <code>replace</code> is true).
        @exception ModifyPermissionException an object already exists, 
	in another schema, with that name.
     */
    public static ResourceHandle create(String data, String name,
                                        Schema schema, boolean replace )
        throws NameInUseException, WouldReplaceException,
               ModifyPermissionException {
        return create( data.toCharArray(), name, schema, replace);
    }

    private static native void create( byte[] data,
			               String name, 
				       int ownerNumber, 
                                       boolean replace, 
					HandleHolder holder,
				       String description)
        throws NameInUseException, WouldReplaceException,
               ModifyPermissionException ;

    /**
        @param data byte array containing the file data to write to the resource handle.
	@param name the name of the new file (or resource handle), e.g. <code>
	oracle/aurora/demo/foo.bar</code>
	@param schema is a <code>Schema</code> object or <code>null</code> 
	(<code>null</code> indicates the current schema).
	@return the newly-created resource.
	@param replace true to throw <code>WouldReplaceException</code> if an 
	object with the same name already exists.
        @exception NameInUseException an object already exists with that name.
        @exception WouldReplaceException A Java resource of the same name exists
	(and <code>replace</code> is true).
        @exception ModifyPermissionException an object already exists, 
	in another schema, with that name. 
     */
   public static ResourceHandle create(byte[] data, String name,
                                        Schema schema, boolean replace )
        throws NameInUseException, WouldReplaceException,
               ModifyPermissionException {
        if (schema == null)
	    schema = Schema.currentSchema();
        if (name == null)
	    throw new IllegalArgumentException("Null name supplied");
	else if (name.length() == 0 || name.charAt(0) == '/')
	    throw new IllegalArgumentException("Illegal name supplied");
        else if (schema instanceof NoSchema) {
            throw new IllegalArgumentException("Schema instanceof NoSchema");
        }
        int id = schema.ownerNumber();
        HandleHolder holder = new HandleHolder();
        create( data, name, id, replace, holder, 
		"ResourceHandle.create for " + schema.toString()
		+ "." + name);
        ResourceHandle h = (ResourceHandle) holder.handle;
	if (h == null) {
	    h = new ResourceHandle(holder.name, schema, holder.index);
	}
	h.data = data;
	return h;
   }

    /**
        @param cdata the characters containing the file data to write
        to the resource handle.
        @param name the name of the new file (or resource handle), e.g. <code>
        oracle/aurora/demo/foo.bar</code>
        @param schema is a <code>Schema</code> object or <code>null</code>
        (<code>null</code> indicates the current schema).
        @param replace true to throw <code>WouldReplaceException</code> if an
        object with the same name already exists.
        @return the newly-created resource, or <code>null</code> if the data
        could not be converted to UTF8.
        @exception NameInUseException an object already exists with that name.
        @exception WouldReplaceException A Java resource of the same name exists
        (and <code>replace</code> is true).
        @exception ModifyPermissionException an object already exists,
        in another schema, with that name.
     */
    public static ResourceHandle create(char[] cdata, String name,
                                        Schema schema, boolean replace )
        throws NameInUseException, WouldReplaceException,
               ModifyPermissionException {
           byte[] data = null;
           try{
                 sun.io.CharToByteConverter 
                        converter = sun.io.CharToByteConverter.getConverter("UTF8");
                 data = converter.convertAll(cdata);
           }
           catch(sun.io.MalformedInputException e) { }
           catch(UnsupportedEncodingException e) { }
           if (data == null) { return null;} 
           return create(data,name,schema,replace);
   }

    /**
      Get the source (aka '.java') handle from which this resource handle was
      derived.
      @return the derived object, or <code>null</code> if no such object exists.
      @exception ObjectTypeChangedException if another object with this name
      exists but is not derived from a resource.
     */
    public SourceHandle derivedFrom()
	throws ObjectTypeChangedException {
	return doDerivedFrom();
    }
    /**
      Internal use only. See instead {@link DbmsJava#getHandle}.
     */
    static ResourceHandle intern(HandleHolder holder) {
	ResourceHandle h = (ResourceHandle) holder.handle;
	if (h == null) {
	    Schema schema = Schema.lookupFixed(holder.ownerNumber);
	    if (schema != null)
		h = new ResourceHandle(holder.name, schema, 
				       holder.index);
	}
	return h;
    }

    public int type() 
	{ return RESOURCE; }
}
