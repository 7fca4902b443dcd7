package oracle.aurora.rdbms;

import oracle.aurora.rdbms.security.PolicyTable;

/**
  JServer-specific implementation of SecurityManager.
 */
public final class SecurityManagerImpl extends SecurityManager
{

    /**
      A {@link RuntimePermission} used when reflective access is attempted.
     */
    private static RuntimePermission checkMemberAccessPermission;

    /**
      Schema instance for the JavaSysPriv role.
     */
    private final static Schema JavaSysPriv =
	Schema.lookupRole("JAVASYSPRIV");

    /**
      Schema instance for the JavaUserPriv role.
     */
    private final static Schema JavaUserPriv =
	Schema.lookupRole("JAVAUSERPRIV");

    /**
      Table of entries for privilege checks.
     */
    private PolicyTable policyTable;
    /**
      True if table initialization is still in progress.
     */
    private boolean inTableInitialization;

    /**
      Constructor; loads the policy table.
     */
    public SecurityManagerImpl() {
	getPolicyTable();
    }

    /**
      Return true if the class at index depth in the context report has role r
     */
    private boolean callerHasRole(Schema r, int depth)
    {
	Class[] stack = getClassContext();
	return (depth < stack.length) &&
	    ClassHandle.lookup(stack[depth]).schema().hasRole(r);
    }

    /**
      Throw a security exception if the class at index depth in the context
      report does not have role r.
     */
    private void checkCallerRole(Schema r, int depth) {
	if (!callerHasRole(r, depth))
	    throw new java.lang.SecurityException();
    }

    /**
      Throws {@link java.lang.SecurityException} if the current thread does not have the JavaDebug
      privilege.
     */

    public void checkCanDebug() {
        oracle.aurora.security.JServerPermission.check("Debug");
    }

    /**
      Throws {@link java.lang.SecurityException} if the current thread is attempting to define a
      class which is installed from the database into a system schema (sys).
      @param className the dot-qualified name of the class being defined
     */

    public void checkClassDefinition(java.lang.String className)
    {
	String normalizedName = className.replace('.', '/');
	if (normalizedName.startsWith("java/") ||
	    normalizedName.startsWith("javax/") ||
	    normalizedName.startsWith("oracle/aurora/") ||
	    normalizedName.startsWith("oracle/ifs/") ||
	    normalizedName.startsWith("oracle/jdbc/") ||
	    normalizedName.startsWith("oracle/rdbms/") ||
	    normalizedName.startsWith("oracle/sqlj/") ||
	    normalizedName.startsWith("oracle/sqlnet/") ||
	    normalizedName.startsWith("oracle/vm/") ||
	    normalizedName.startsWith("oracle/weak/") ||
	    normalizedName.startsWith("sun/tools/") ||
            normalizedName.startsWith("sun/misc/") ||
	    normalizedName.startsWith("sun/net/") ||
	    normalizedName.startsWith("com/visigenic/vbroker/") ||
	    normalizedName.startsWith("com/sun/jndi/") ||
	    normalizedName.startsWith("org/omg/") ||
	    normalizedName.startsWith("sqlj/"))
	    checkRole(JavaSysPriv);
     }


    /**
     * Native check on the given directory path.
     */
    private native boolean checkDir(String path);

    /**
     * Allows linking the corejava library without a check.
     */
    public void checkLink(String lib) {
	// do nothing if lib is
	// 'corejava', allow it.
	// else use the default
	if ("corejava".equals(lib))
		return;
	else
		super.checkLink(lib);
    }


    /**
     * If the caller's class is different from the one on which the reflective
     * operation is being performed and the caller's classes directly belong to
     * different schemas (i.e. not simply different classes within the same
     * schema), then a {@link RuntimePermission} can be checked.
     */
    public void checkMemberAccess(Class clazz, int which) {
	if (which != java.lang.reflect.Member.PUBLIC) {
	    Class[] stack = getClassContext();
	    ClassLoader callerClassLoader = null;
	    boolean doCheck = true;
	    if (stack.length >= 4) {
		callerClassLoader = stack[3].getClassLoader();
	    }
	    if (callerClassLoader == null) {
		// We were indirectly called from a system class so just pass
		// the test.  This is an optimization, but it also reduces the
		// amount of inderectly called classes and avoid potential
		// runaway recursions.
		doCheck = false;
	    }
	    else {
		ClassLoader subjectClassLoader = clazz.getClassLoader();
		if (callerClassLoader == subjectClassLoader) {
		    // Always grant access if the caller's class loader is the
		    // same as the subject class loader.
		    // This is an optimization, but there are two reasons for
		    // this:
		    // 1. we do not want to call ClassHandle.lookup() since it's
		    // inherently expensive and maybe dangerous.
		    // 2. if extendable class loader is set up in Java
		    // based on the Oracle one so that the (proper)
		    // ClassHandles are cached, the caller/subject being on the
		    // same class loader is guaranteed to result in the same
		    // schema.
		    doCheck = false;
		}
		else {
		    // Ensure that the caller and subject can access each other
		    // if they are from the same schema.
		    ClassHandle callerHandle = ClassHandle.lookup(stack[3]);
		    ClassHandle subjectHandle = ClassHandle.lookup(clazz);
		    if (callerHandle != null && subjectHandle != null &&
			callerHandle.schema().equals(subjectHandle.schema())) {
			doCheck = false;
		    }
		}
	    }
	    if (doCheck) {
		if (checkMemberAccessPermission == null)
		    checkMemberAccessPermission =
			new RuntimePermission("accessDeclaredMembers");
		checkPermission(checkMemberAccessPermission);
	    }
	}
    }

    public void checkPermission(java.security.Permission perm) {
	// never mind if we're just checking permissions for saving an image
	if (oracle.aurora.vm.HotLoader.inSave() ||
		inTableInitialization)
	    return;
	super.checkPermission(perm);
    }

    public void checkPropertyAccess(java.lang.String key) {
	//
	// key should not be null
	//

	if (inTableInitialization) {
	    return;
	}

        if (key == null)
            key = "";
        super.checkPropertyAccess(key);
    }

    public void checkRead(Handle h) {
    } // swallow io security for now

    /**
      Throws {@link java.lang.SecurityException} unless the current schema has the passed role
     */
    private void checkRole(Schema r) {
	if (!hasRole(r))
	    throw new java.lang.SecurityException();
    }

    /**
      Returns false if the current schema has the JavaSysPriv role; otherwise
      throws {@link java.lang.SecurityException} unless it has the JavaUserPriv
      role, and returns true.
     */
    private boolean checkUserNotSys() {
	if (hasRole(JavaSysPriv))
	    return false;
	checkRole(JavaUserPriv);
	return true;
    }

    public PolicyTable getPolicyTable() {
	if (policyTable == null) {
	    try {
		inTableInitialization = true;
		// load these classes before the policy table is in use
	        new oracle.jdbc.driver.OracleDriver();
		new oracle.sql.NUMBER();
		policyTable =
		    new PolicyTable(DbmsRealm.SINGLETON,
				    "jdbc:oracle:kprb:@",
				    "SYS",
				    "JAVA$POLICY$",
				    "JAVA$POLICY$SEQUENCE$");
	    } catch (java.sql.SQLException ex) {
		ex.printStackTrace();
	    } finally {
		inTableInitialization = false;
	    }
	}
	return policyTable;
    }

    /**
      Return true if the current schema is the system schema or has role r.
      @see Schema#lookupOwnerNumber
     */
    private boolean hasRole(Schema r) {
	Schema current = Schema.currentSchema();
	if (DbmsRealm.theSystemSchema == current) return true;
	return current.hasRole(r);
    }

}
