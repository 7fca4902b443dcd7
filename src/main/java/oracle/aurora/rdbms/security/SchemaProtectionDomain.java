package oracle.aurora.rdbms.security;

import java.security.AccessControlContext;
import java.security.Permission;
import java.security.ProtectionDomain;

import oracle.aurora.rdbms.Schema;

/**
  * SchemaProtectionDomain is a ProtectionDomain for one Schema, whose
  * permissions are looked up in the policy table.
  * <p>
  * A context made only of SYS domains is replaced by one shared
  * SYS access control context.
 **/
public class SchemaProtectionDomain extends ProtectionDomain {

  /**
   * Owner number that the shared SYS domain is looked up by.
   */
  private static final int SYSTEM_OWNER_NUMBER = 0;

  /**
   * Created once, under the class lock, and shared after that.
   */
  private static SchemaProtectionDomain
    sysProtectionDomain;
  private static AccessControlContext 
    sysAccessControlContext;

  /**
   * Always returns the manager's current table, so domains follow a table that appears or changes
   * later.
   */
  private static PolicyTableProxy.TableGetter getter =
    new PolicyTableProxy.TableGetter() {
      public PolicyTable table() {
        return PolicyTableManager.getTable();
      }
    }
  ;

  public SchemaProtectionDomain(Schema schema) {
    // The two-argument ProtectionDomain constructor makes the domain static. Checks therefore go
    // only to the proxy and never to the installed Policy.
    super(new SchemaCodeSource(schema), new PolicyTableProxy(schema.getId(), getter));
  }

  private static boolean debugFlag() {
    return PolicyTableManager.getDebugLevel() > 3;
  }

  /** equals is overridden for SchemaProtectionDomains to compare only schemas
  */
  public boolean equals(Object rhs) {
    // Domains for the same schema are equal even when they are different instances. hashCode
    // follows the same rule.
    boolean result;
    if (rhs instanceof SchemaProtectionDomain)
      result = getSchema().equals(((SchemaProtectionDomain)rhs).getSchema());
    else
      result = super.equals(rhs);
    return result;
  }

  /**
  * Fabricate an access control context from the owner schemas, the
  * user protection domains, the current schema (unless privileged),
  * and SYS (when there are no owners).
  */
  private static AccessControlContext fabricateAccessContext(
       int[] owners,
       int nOwners,
       ProtectionDomain[] userProtectionDomains,
       boolean privileged,
       boolean definers
       ) {
    // A null userProtectionDomains array is treated as empty.
    int userProtectionDomainsLength =
            userProtectionDomains == null ? 0 : userProtectionDomains.length;

    if (debugFlag()) {
      System.out.print("fabricateAccessContext: privileged " + privileged 
      				+ ", definers " + definers 
      				+ ", current Schema " + Schema.currentSchema());
      System.out.print("  " + nOwners + " owners: ");
      for (int x = 0; x < nOwners; x++)
        System.out.print(owners[x] + ", ");
      System.out.println();

      System.out.println("  " + userProtectionDomainsLength + " userProtectionDomains");
      for (int x = 0; x < userProtectionDomainsLength; x++)
        System.out.print("    " + userProtectionDomains[x] );
      System.out.println();
    }

  // merge initial owners
    int xOwner = 0;
    boolean useCurrent = !privileged;
    boolean useSys = nOwners == 0;
    // Example: 2 owners, 1 user domain and not privileged gives 2 + 1 + 1 + 0 = 4. SYS is counted
    // only when there are no owners.
    int len = nOwners - xOwner +
    	      userProtectionDomainsLength +
    	      (useCurrent ? 1 : 0) +
    	      (useSys     ? 1 : 0);

    if (debugFlag()) {
      System.out.println("  len = " + len);
    }

    // Cleared by any owner other than 0, by any user domain, or by a current schema other than 0.
    boolean sysOnly = true;
    ProtectionDomain[] stackAccessContext = new ProtectionDomain[len];
    int xAccess = 0;

    while (xOwner < nOwners) {
      if (owners[xOwner] != SYSTEM_OWNER_NUMBER) sysOnly = false;
      stackAccessContext[xAccess++] = 
	new SchemaProtectionDomain(Schema.lookup(owners[xOwner++]));
    }

  // merge intervening userProtectionDomains
  for (int xUser = 0;
       xUser < userProtectionDomainsLength;
       xUser++ ) {
    sysOnly = false;
    stackAccessContext[xAccess++] = userProtectionDomains[xUser];
  }

  // merge currentSchema and SYS
    if (useCurrent) {
      Schema current = Schema.currentSchema();
      if (current.ownerNumber() != SYSTEM_OWNER_NUMBER) sysOnly = false;
      stackAccessContext[xAccess++] = new SchemaProtectionDomain(current);
    }
    // SYS always comes last, and only when no owners were given.
    if (useSys) stackAccessContext[xAccess++] = getSysProtectionDomain();

    if (debugFlag()) {
      System.out.println(" Result");
      for (int xContext = 0; 
	   xContext < stackAccessContext.length; 
	   xContext++
	   ) {
	System.out.println("    " + xContext + ": " + stackAccessContext[xContext]);
      }
    }

    AccessControlContext context;
    // When every entry is SYS, the shared SYS context is returned and the array built above is
    // dropped.
    if (sysOnly && len > 0)
      context = getSysAccessControlContext();
    else
      context = new AccessControlContext(stackAccessContext);

    return context;
  }

  /**
   * Builds a new domain on every call, even for SYS, unlike getProtectionDomain.
   */
  private static ProtectionDomain 
  fabricateProtectionDomain(
    int owner
  ) {
    // Simply look up the schema.
    return new SchemaProtectionDomain(Schema.lookup(owner));
  }

  // Simply look up the protection domain,
  // (for the SYS schema, return the shared system protection domain).
  private static SchemaProtectionDomain getProtectionDomain(Schema s) {
    // SYS shares one domain; every other schema gets a new instance.
    if (s.ownerNumber() == SYSTEM_OWNER_NUMBER)
      return getSysProtectionDomain();
    else
      return new SchemaProtectionDomain(s);
  }
  
  /**
    * return the schema associated with this ProtectionDomain.
    *
    * @return  schema from which operations are issued.
    * @see oracle.aurora.rdbms.Schema
   **/
  public Schema getSchema() {
    // The cast holds because the constructor always passes a SchemaCodeSource.
    return ((SchemaCodeSource)getCodeSource()).getSchema();
  }

  /**
  * Return the shared context holding only the SYS protection domain.
  */
  private static synchronized AccessControlContext getSysAccessControlContext() {
    // Built lazily under the class lock, so all callers share one SYS context.
    if (sysAccessControlContext == null) {
      ProtectionDomain[] array =
	{ getSysProtectionDomain() };
      sysAccessControlContext = new AccessControlContext(array);
    }
    return sysAccessControlContext;
  }

  private static synchronized SchemaProtectionDomain getSysProtectionDomain() {
    if (sysProtectionDomain == null)
      sysProtectionDomain = new SchemaProtectionDomain(Schema.lookup(SYSTEM_OWNER_NUMBER));

    return sysProtectionDomain;
  }

  /**
    * Return my schema's hashCode as my own hashCode
    */
  public int hashCode() {
    // Matches equals(), which compares only schemas.
    return getSchema().hashCode();
  }
    
  /**
    * Delegate permission checks to ProtectionDomain.implies().
    */
  public boolean implies(Permission p) {
    boolean result = super.implies(p);
    return result;
  }
  
  public String toString() {
    return "SchemaProtectionDomain("+ getSchema() +"|"+getPermissions()+")";
  }
}
