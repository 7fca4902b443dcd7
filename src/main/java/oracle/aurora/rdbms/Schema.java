package oracle.aurora.rdbms;

import com.sun.server.util.BASE64Encoder;

import java.util.Hashtable;

import oracle.aurora.vm.Id;
import oracle.sql.CHAR;
import oracle.sql.CharacterSet;

/**

  An abstraction for the kernel's <code>ub2</code>-valued owner ids.
  <p>
  An actual schema corresponds to a user in the database.
  A role corresponds to a <code>create role</code> declaration.
 */

public class Schema
        implements oracle.aurora.realm.UniqueIdUser,
        com.sun.server.realm.PassphraseAuth,
        com.sun.server.realm.ChallengeResponseAuth,
        Id {

    /************************ static fields and methods *************************/
    /**
      The <code>ub2</code>-valued Kernel code for the created owner id of objects
      installed at bootstrap time and owned by <code>sys</code>.
     */
    protected static final int SYSTEM_OWNER_NUMBER = 0;

    /**
      The <code>ub2</code>-valued Kernel code for the created owner id of objects
      like synonyms.
     */
    protected static final int PUBLIC_OWNER_NUMBER = 1;

    /**
      The <code>ub2</code>-valued Kernel code for the owner id of no owner.
     */
    protected static final int NO_OWNER_NUMBER = -1;

    /**
      The <code>ub2</code>-valued Kernel code for the owner id of the
      current owner.
     */
    protected static final int DYNAMIC_OWNER_NUMBER = -2;

    /**
      The <code>ub2</code>-valued Kernel code for the owner id of the
      current loginowner.
     */
    protected static final int LOGIN_OWNER_NUMBER = -3;

    private static Hashtable table = new Hashtable();
    private static Schema key = new Schema();  // reusable lookup key

    protected CHAR name;
    protected java.lang.String stringName;
    protected int ownerNumber;

    private java.util.Hashtable cachedRoles;

    /*********************** non-static fields and methods *********************/

    /**
      Internal use only: create the singleton entities.
     */
    Schema() { super(); };

    /**
      Initialize the fields of the receiving object.
      @param name the unqualified name of the Schema which must be right-padded with spaces to 30 characters.
      @param ownerNumber the kernel code for the owner (<code>ub2</code> space)
     */
    protected Schema(CHAR name, int ownerNumber)
    {
        this.name = name;
        this.ownerNumber = ownerNumber;
    }

    /* Fetching the active role set from a kernel data structure (the
       cas) is preferable to going through the SQL layer which only lets
       you see the top-level roles.
    */
    protected static final native int[] activeRolesFromAurora(int uid);


    protected static final native int[] activeRolesFromEnv(int uid);

    /**
      Return true if this is a login request.  Ignore uid and passphrase.
     */
    public boolean authenticate(java.lang.String passphrase)
            throws com.sun.server.realm.NoSuchUserException,
            com.sun.server.realm.NoAuthenticationException
    {
        return true;
    }


    /*
      Challenge/response authentication is obsolete here; always returns false.
     */
    public boolean authenticate(java.lang.String challenge,
				java.lang.String response)
            throws com.sun.server.realm.BadRealmException,
            com.sun.server.realm.NoSuchUserException
    {
	return false; // obsolete
    }


    /**
      Obsolete; always returns true.
     */

    public boolean authenticate(byte[] esk, byte[] response)
            throws com.sun.server.realm.NoSuchUserException,
            com.sun.server.realm.NoAuthenticationException
    {
	return true; // obsolete
    }


    /**
      Clear the cache of roles.
     */
    private void clearCachedRoles() { cachedRoles = null; }

    /**
      Clear the cache of roles for all of the schemas.
     */
    static void clearCachedSchemaRoles() {
	for (java.util.Enumeration e = table.keys(); e.hasMoreElements();) {
	    Schema schema = (Schema)e.nextElement();
	    schema.clearCachedRoles();
	}
    }

    /**
      Return <code>this</code>, which itself represents a
      concrete user.
      @return <code>this</code>.
     */
    public Schema concreteSchema() {return this;}

    /**
      Return the current schema.
      @return the current schema.
     */
    public static Schema currentSchema() {
	int currentOwnerNumber = lookupNumber( null, false, false, false,
                                               null);
	return lookup( currentOwnerNumber);
    }

    /**
      Return true if the Schema corresponds to the passed owner number.
      @param id the owner number
      @return <code>true</code> iff this Schema corresponds to the passed
      owner number.
     */
    public boolean equals( int id) { return (id == this.ownerNumber); }

    /**
      Return <code>true</code> iff this object is equal to the passed one.
      @param obj the object
      @return <code>true</code> iff this Schema corresponds to the passed object
     */
    public boolean equals( Object obj) {
        return ( (obj instanceof Schema) &&
                 (((Schema)obj).ownerNumber == this.ownerNumber));
    }

    /**
      Get the Schema corresponding to an owner number.
      @param ownerNumber the owner number
      @return the Schema, or <code>null</code> if none exists.
     */
    protected static Schema get(int ownerNumber)
    {
        key.ownerNumber = ownerNumber;
        return (Schema) table.get( key);
    }

    public int [] getActiveRoles() {
	int[] roles = null;

	// do not attempt to fetch for a session that is not yet initialized
	if (ownerNumber >= 0) {
		roles = activeRolesFromAurora(ownerNumber);
		if (roles == null) roles = activeRolesFromEnv(ownerNumber);
	}

	return roles;
    }

    /*
      No attributes are supported.
     */
    public java.lang.Object getAttribute(java.lang.String name) { return null; }

    public java.util.Enumeration getAttributeNames() { return null; }

    /*
      Return challenge assigned to this user
     */
    public java.lang.String getChallenge()
            throws com.sun.server.realm.NoAuthenticationException
    {
        return (new BASE64Encoder()).encode( getChallengeBytes());
    }

    public byte[] getChallengeBytes()
            throws com.sun.server.realm.NoAuthenticationException
    {
        return null;
    }

    /*
      Return the challenge type
     */
    public java.lang.String getChallengeType() { return "Oracle O3 Login"; }

    /**
      Return the encrypted password for this schema. This is the one-way
      hash, but not encrypted with the public and private keys.
      @return the one-way hash; may return <code>null</code> if no such user
      exists.
     */
    private byte[] getEncryptedPassword()
    {
        return DbmsJava._native_getEncryptedPassword(toString());
    }

    /* roles granted to this schema */
    public int[] getGrantedRoles() {
	return
	    DbmsJava.grantedRoles(ownerNumber(), true);
    }

    public Id[] getGroups() {
        int[] ints = getGrantedRoles();
        Id[] ids =
            new Id[ints == null ? 0 : ints.length];
        for (int xId=0;xId<ids.length; xId++)
            try {
                ids[xId] =
                    DbmsRealm.SINGLETON.getId(ints[xId]);
            } catch (oracle.aurora.vm.IdNotFoundException ex) {
                ids[xId] =
                    DbmsRealm.SINGLETON.invalidId();
            }
        return ids;
    }

    public Id getId() { return this; } 

    public String getName() { return this.toString(); }

    public int getNumber() { return this.ownerNumber(); }

    public com.sun.server.realm.Realm getRealm() { return DbmsRealm.SINGLETON; }

    /**
      Return true if the Schema for the current user has been granted a
      particular role (or subordinate role). Never fails.
     */
    public boolean hasRole(int role)  {
	Schema r = lookupRole(role);
	if (r == null)
	    return false;
	else
	    return hasRole(r);
    }

    /**
      See {@link hasRole(int role) } re <code>hasRole(role.ownerNumber())</code>.
     */
    public boolean hasRole(java.lang.String rolename)
    {
        return hasRole(lookupRole( rolename));
    }

    public boolean hasRole(Schema role)
    {
	if (role == null)
	    throw new IllegalArgumentException("Role is null");
	(systemSchema).set();
	if (cachedRoles == null)
	    cachedRoles =
		new java.util.Hashtable();
	Boolean hasRole;
	if ((hasRole = (Boolean)cachedRoles.get( role)) != null)
	    return hasRole.booleanValue();
	else {
	    boolean reallyHasRole = DbmsJava.hasRole_(ownerNumber, role.ownerNumber);
	    if (reallyHasRole) {
		cachedRoles.put( role, Boolean.TRUE);
		return true;
	    }
	    else {
		cachedRoles.put( role, Boolean.FALSE);
		return false;
	    }
	}
    }

    /**
      Return a hash value for this object. Returns the owner number.
      @return the receiving object's hash value.
     */
    public int hashCode() { return ownerNumber; }

    /**
      Return true if the Schema for the current user is in the selected group.
     */
    public boolean inGroup(Id group) {
        return hasRole( group.getNumber());
    }

    /**
      Initialize the fields of the receiving object.
      @param name the unqualified name of the Schema
      @param ownerNumber the kernel Code for the owner number
     */
    protected void init(CHAR name, int ownerNumber)
    {
        this.name = name;
        this.ownerNumber = ownerNumber;
    }

    /**
      Insert the receiving object into the Schema lookup table.
     */
    protected void intern()
    {
        table.put( this, this);
    }

    /*
      Authentication is always enabled.
     */
    public boolean isAuthenticationEnabled() { return true; }

    /**
      Return true: a Schema is always concrete.
      @return <code>true</code>
     */
    public boolean isConcrete() {return true;}

    /**
      Return true if the current user is the specified role.
     */
    public boolean isMemberOf(oracle.aurora.rdbms.DbmsRole role) {
        return hasRole(role);
    }

    /**
      Return the Schema corresponding to the passed owner number. Returns
      <code>null</code> if none exists.
      @param ownerNumber the owner number
      @return the corresponding schema object
     */
    public static Schema lookup(int ownerNumber) {
	return lookup( ownerNumber, null);
    }
    /**
      Return the Schema corresponding to the passed owner number using
      the receiver for special cases. Returns
      <code>null</code> if none exists.
      @param ownerNumber the owner number
      @param initee object to use in special cases for system or
      public schema
      @return the corresponding schema object
     */
    static Schema lookup( int ownerNumber, Schema initee) {
        Schema result = null;
        CHAR name;
        switch (ownerNumber) {
          case DYNAMIC_OWNER_NUMBER: result = dynamicSchema; break;
          case LOGIN_OWNER_NUMBER: {
              name = lookupName( ownerNumber, false, false,
                                 false, null);
              if (name != null) result = lookup( name);
              break;
          }
          case NO_OWNER_NUMBER: result = noSchema; break;
          case PUBLIC_OWNER_NUMBER:
            if (initee == null) {result = publicSchema; break;}
          case SYSTEM_OWNER_NUMBER:
            if (initee == null) {result = systemSchema; break;}
          default:
            if (ownerNumber >= 0) {
                result = Schema.get( ownerNumber);
                if (result == null) {
                    name = lookupName( ownerNumber, false, false, false, null);
                    if (name == null)
                        return null;
                    else {
                        result = (initee == null) ? new DbmsUser() : initee;
                        result.init( name, ownerNumber);
                        result.intern();
                    }
                }
            }
	}
	return result;
    }

    /**
      Return the Schema corresponding to the unquoted name passed.
      @param name the unquoted name, an upper-case string.
      @return the schema, or <code>null</code> if no such user exists.
     */
    public static Schema lookup(java.lang.String name) {
	CHAR cname = null;
	try {
	    cname = new CHAR( name, CharacterSet.make( -1));
	}
	catch(java.sql.SQLException e){}
	return lookup( cname);
    }

    /**
      Return the Schema corresponding to the passed name.
      @param name the schema name
      @return the corresponding schema
     */
    public static Schema lookup(CHAR name) {
        Schema result = null;
        int ownerNumber = lookupOwnerNumber(name, false, false, false, null);
        result = Schema.get( ownerNumber);
        if (result == null) {
            if (ownerNumber >= 0) {
                if (ownerNumber == PUBLIC_OWNER_NUMBER)
                    result = publicSchema;
                else {     //  default
                    result = new DbmsUser();
                    result.init( name, ownerNumber);
                    result.intern();
                }
            }
            else if (name.equals(noSchema.name()))
                result = noSchema;
        }
	return result;
    }

    /**
      Return the <code>Class</code> object for the given name, given this
      Schema.
      @param name the name of the class.
      @return the Class object, or <code>null</code> if no object exists.
      @exception ClassNotFoundException the class does not exist or is not
      accessible.
     */
    public Class lookupClass(java.lang.String name) throws java.lang.ClassNotFoundException {
	return DbmsJava.classForNameAndSchema( name, this);
    }

    /**
      Return the Schema corresponding to the passed owner number. If the
      number is '-X' then return the current schema; if not a Schema
      return <code>null</code>.
      @param ownerNumber the owner number
      @return the corresponding schema object
     */
    public static Schema lookupFixed(int ownerNumber) {
	Schema s = lookup( ownerNumber);
	if (s == dynamicSchema)
	    s = Schema.currentSchema();
	if (s != null && s.ownerNumber < 0)
	    s = null;
	return s;
    }

    /**
      Return the name corresponding to an owner number.
      @param ownerNumber the owner number
      @param allowRole true to fail silently or <code>SecurityException</code>
      if the number corresponds to a role, false to return the Role.
      @param disallowPublic <code>true</code> to fail silently
      or <code>SecurityException</code> with <code>SYSTEM</code> or <code>
      PUBLIC</code> owners.
      @param disallowNonRole true to fail silently or <code>SecurityException
      </code> if the number is not that of a role.
      @param isRole true to return an array of whether the name corresponds to a
      role.
      @return the name, or null if the number does not map to a name satisfying
      the specified conditions.
     */
    protected static final native CHAR lookupName(int ownerNumber,
                                                  boolean allowRole,
                                                  boolean disallowPublic,
                                                  boolean disallowNonRole,
                                                  boolean[] isRole);

    /**
      Return the owner number corresponding to a name.
      @param name the name
      @param allowRole true to fail silently or <code>SecurityException</code>
      if the name corresponds to a role, false to return the Role.
      @param disallowPublic <code>true</code> to fail silently
      or <code>SecurityException</code> with <code>SYSTEM</code> or <code>
      PUBLIC</code> owners.
      @param disallowNonRole true to fail silently or <code>SecurityException
      </code> if the name is not that of a role.
      @param isRole true to return an array of whether the owner corresponds to a
      role.
      @return the owner number.
     */
    private static final native int lookupNumber(CHAR name, boolean allowRole,
						 boolean disallowPublic,
						 boolean disallowNonRole,
						 boolean[] isRole);

    /**
      Return the Schema name corresponding to the passed owner number.
      @param ownerNumber the owner number
      @param allowRole true to fail silently or <code>SecurityException</code>
      if the number corresponds to a role, false to return the Role.
      @param disallowPublic <code>true</code> to fail silently
      or <code>SecurityException</code> with <code>SYSTEM</code> or <code>
      PUBLIC</code> owners.
      @param disallowNonRole true to fail silently or <code>SecurityException
      </code> if the number is not that of a role.
      @param isRole true to return an array of whether the name corresponds to a
      role.
      @return the Schema name, or <code>null</code> if none exists
     */
    public static String lookupOwnerName(int ownerNumber,
                                         boolean allowRole,
                                         boolean disallowPublic,
                                         boolean disallowNonRole,
                                         boolean[] isRole)
    {
        String result = null;
        CHAR cname;
        if (isRole != null)
            isRole[0] = false;
        switch (ownerNumber) {
        case DYNAMIC_OWNER_NUMBER:
            if (!disallowNonRole)
                result = dynamicSchema.toString();
            break;
        case LOGIN_OWNER_NUMBER:
            cname = lookupName( ownerNumber, allowRole,
                                disallowPublic, disallowNonRole, 
                                isRole);
            if (cname != null)
                result = cname.toString();
            break;
        case NO_OWNER_NUMBER:
            result = noSchema.toString();
            break;
        case PUBLIC_OWNER_NUMBER:
            if (!(disallowPublic || disallowNonRole))
                result = publicSchema.toString();
            break;
        case SYSTEM_OWNER_NUMBER:
            if (!(disallowNonRole))
                result = systemSchema.toString();
            break;
        default:
            if (ownerNumber >= 0) {
                cname = lookupName( ownerNumber, allowRole,
                                    disallowPublic, disallowNonRole, isRole);
                if (cname != null)
                    result = cname.toString();
            }
        }
        return result;
    }

    /**
      Return the owner number corresponding to an unquoted user name.
      @param name an unquoted name.
      @param allowRole true to fail silently or <code>SecurityException</code>
      if the name corresponds to a role, false to return the Role.
      @param disallowPublic <code>true</code> to fail silently
      or <code>SecurityException</code> with <code>SYSTEM</code> or <code>
      PUBLIC</code> owners.
      @param disallowNonRole true to fail silently or <code>SecurityException
      </code> if the name is not that of a role.
      @param isRole true to return an array of whether the owner corresponds to a
      role.
      @return the owner number, or NO_OWNER_NUMBER if the name corresponds to
      "no owner".
      @exception SQLException character set conversion failured.
     */
    public static int lookupOwnerNumber(java.lang.String name,
                                        boolean allowRole,
                                        boolean disallowPublic,
                                        boolean disallowNonRole,
                                        boolean[] isRole)
            throws java.sql.SQLException
    {
        return lookupOwnerNumber( new CHAR( name, null),
                                  allowRole,
                                  disallowPublic,
                                  disallowNonRole,
                                  isRole);
    }

    /**
      Return the owner number corresponding to a user name.
      @param name the name
      @param allowRole true to fail silently or <code>SecurityException</code>
      if the name corresponds to a role, false to return the Role.
      @param disallowPublic <code>true</code> to fail silently
      or <code>SecurityException</code> with <code>SYSTEM</code> or <code>
      PUBLIC</code> owners.
      @param disallowNonRole true to fail silently or <code>SecurityException
      </code> if the name is not that of a role.
      @param isRole true to return an array of whether the owner corresponds to a
      role.
      @return the owner number, or NO_OWNER_NUMBER if the name corresponds to
      "no owner".
     */
    public static int lookupOwnerNumber(CHAR name,
					boolean allowRole,
					boolean disallowPublic,
					boolean disallowNonRole,
					boolean[] isRole) {

	if (name.equals(noSchema.name()))
	    return NO_OWNER_NUMBER;
	else
	    return lookupNumber( name,
				  allowRole,
				  disallowPublic,
				  disallowNonRole,
				  isRole);
    }

    /**
      Return the Schema corresponding to the passed owner number.
      @param ownerNumber the owner number
      @return the corresponding schema object
     */
    public static Schema lookupRole(int ownerNumber)
    {
        Schema result = Schema.get( ownerNumber);
	if (result != null)
	    return result;

	result = new DbmsRole();
	CHAR name = lookupName( ownerNumber, true, true, true, null);
	if (name == null)
	    return null;
	result.init( name, ownerNumber);
	result.intern();
	return result;
    }

    /**
      Return the Schema corresponding to a role name.
      @param name the role name
      @return the corresponding schema object
     */
    public static Schema lookupRole(java.lang.String name)
    {
	CHAR cname = null;
	try {
	    cname = new CHAR( name, CharacterSet.make( -1));
	}
	catch(java.sql.SQLException e) {}
	return lookupRole( cname);
    }

    /**
      Return the Schema corresponding to a role name.
      @param name the role name
      @return the corresponding schema object
     */
    public static Schema lookupRole(CHAR name) {
        Schema result = null;
        int ownerNumber = lookupNumber(name, true, true, true, null);
        result = Schema.get( ownerNumber);
        if ((result == null) && (ownerNumber >= 0)) {
            if (ownerNumber == PUBLIC_OWNER_NUMBER)
                result = publicSchema;
            else {     //  default
                result = new DbmsRole();
                result.init( name, ownerNumber);
                result.intern();
            }
        }
	return result;
    }

    /**
      Return the unqualified name of the Schema which
      is returned as a <code>CHAR</code> right padded
      to 30 characted with spaces.
      @return the unqualified name.
     */
    public CHAR name() { return this.name;}

    /**
      Return the owner number of the Schema. Returns NO_OWNER_NUMBER if none exists.
      @return the owner number of the receiver.
     */
    public int ownerNumber() { return this.ownerNumber;}

    /**
      Return true if obj represents the same user/role as the receiver, or obj
      is a proxy for it. See also {@link Handle#resolvesTo}.
      <p>
      In contrast to the Handle.resolvesTo routine, the passed object can be any object for which ownerNumber() is defined.
      @param obj an object which may resolve to this schema.
      @return whether obj resolves to this Schema.
     */
    public boolean resolvesTo(java.lang.Object obj)
    {
        return (obj instanceof Schema) && (((Schema)obj).ownerNumber() == this.ownerNumber());
    }

    /**
      Return the name of the Schema.
     */
    public java.lang.String toString() {
        if (stringName == null)
            stringName = name().toString();
        return stringName;
    }

    private boolean verifyOnewayHash(byte[] hashedPassword) {
        byte[] epw = getEncryptedPassword();
        try {
            for (int i=0; i<epw.length; i++) {
                if (epw[i] != hashedPassword[i])
                    return false;
            }
            return true;
        } catch (ArrayIndexOutOfBoundsException e) {}
        return false;
    }

    /************ static finals for specialized instances of schema ************/

    /**
      A static instance of a system schema.
     */
    static final SystemSchema systemSchema = new SystemSchema();

    /**
      A static instance of a public schema.
     */
    static final PublicSchema publicSchema = new PublicSchema();

    /**
      A static instance of a dynamic schema.
     */
    static final DynamicSchema dynamicSchema = new DynamicSchema();

    /**
      A static instance of a no_schema schema.
     */
    static final NoSchema noSchema = new NoSchema();

    /**
      A static instance of the login schema.
     */
    static final LoginSchema loginSchema = new LoginSchema();
}
