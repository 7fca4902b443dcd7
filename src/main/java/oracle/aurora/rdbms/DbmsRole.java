package oracle.aurora.rdbms;

import java.security.Principal;
import java.security.acl.Group;

import oracle.sql.CHAR;

/**
  A database role, as a group of the realm.
 */
public class DbmsRole extends Schema implements Group {

    DbmsRole() { super(); }

    protected DbmsRole(CHAR name, int ownerNumber) {
        super(name, ownerNumber);
    }

    /**
      Return true if member is a user or role that has been granted this role,
      directly or through other roles.
     */
    public boolean isMember(Principal member) {
        return (member instanceof Schema) && ((Schema) member).isMemberOf(this);
    }
}
