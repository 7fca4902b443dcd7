package oracle.aurora.rdbms;

import oracle.sql.CHAR;

/**
  This is a handle for shared Java data. You cannot modify (change) the data in the shared data objects.
 */
public final class SharedDataHandle extends ReferencingHandle

{
    private static final int REPLACE = 0x1;
    private static final int FIXED_IN_SESSION = 0x2;

    /**
      Internal use only. See instead {@link DbmsJava#getHandle}.
     */
    SharedDataHandle(java.lang.String name, Schema schema, long index) 
    {
        super(name, schema, index);
    }


    /**
       Fetch the java data
     */
    public java.lang.Object access()
            throws java.lang.ClassNotFoundException
    {
        return access( 0);
    }

    private native java.lang.Object access(int options)
            throws java.lang.ClassNotFoundException;


    /**
     * Create a new java data handle.
     * A shared data handle may be created only by a non-proxied or role-based direct connection.
     *
     * @param name the shared data name
     * @param schema the schema assigned to the shared data object
     * @param root the shared data
     * @param replace whether an existing object may be replaced
     *
      @exception NameInUseException an object already exists with that name.
      @exception WouldReplaceException A Java Data with the same name exists and replace is false.
      @exception ModifyPermissionException an object already exists, in another schema, with that name.
      @return a SharedDataHandle
     */
    public static SharedDataHandle create(String name, Schema schema, Object root, boolean replace)
        throws NameInUseException, WouldReplaceException,
               ModifyPermissionException
    {
        return create( name, schema, root, replace, false /* not fixed in session */);
    }

    /**
     * Create a new java data handle.
     * A shared data handle may be created only by a non-proxied or role-based direct connection.
     *
     * @param name the shared data name
     * @param schema the schema assigned to the shared data object
     * @param root the shared data
     * @param replace whether an existing object may be replaced
     * @param fixedInSession whether the data is fixed in the session
     *
      @exception NameInUseException an object already exists with that name.
      @exception WouldReplaceException A Java Data with the same name exists and replace is false.
      @exception ModifyPermissionException an object already exists, in another schema, with that name.
      @return a SharedDataHandle
     */
    public static SharedDataHandle create(String name, Schema schema, Object root, boolean replace, boolean fixedInSession)
        throws NameInUseException, WouldReplaceException,
               ModifyPermissionException
    {
        if (schema == null) schema = Schema.currentSchema();

        if (name == null)
            throw new IllegalArgumentException("Null name supplied");
        else if ((name.length() == 0) || (name.charAt(0) == '/'))
            throw new IllegalArgumentException("Illegal name supplied");
        else if (schema instanceof NoSchema)
            throw new IllegalArgumentException("Schema instanceof NoSchema");
        else if (root == null)
            throw new IllegalArgumentException("Null root supplied");

        CHAR schemaName = schema.name();
        HandleHolder holder = new HandleHolder();

        int flags =
            (replace ? REPLACE : 0) |
            (fixedInSession ?  FIXED_IN_SESSION : 0);

        create(name, schemaName, root, flags, holder,
               "SharedDataHandle.create for " + schema.toString()
               + "." + name);
        SharedDataHandle h = (SharedDataHandle) holder.handle;
        if (h == null)
            h = new SharedDataHandle(holder.name, schema, holder.index);
        return h;
    }

    private static native void create(String name, CHAR schemaName,
                               Object root, int options,
                               HandleHolder holder,
                               String description)
        throws NameInUseException, WouldReplaceException,
               ModifyPermissionException;

    public int type()
        { return SHARED_DATA; }
}
