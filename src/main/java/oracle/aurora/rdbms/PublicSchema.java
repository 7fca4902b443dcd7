package oracle.aurora.rdbms;

import java.security.Principal;
import java.security.acl.Group;

/**
  The schema PUBLIC (owner number 1): the owner of objects like public synonyms,
  and the group every user and role belongs to.
 */
public class PublicSchema extends DbmsUser implements Group {

    PublicSchema() {
        super(fixedName("PUBLIC"), PUBLIC_OWNER_NUMBER);
    }

    /**
      Return true for every user and role.
     */
    public boolean isMember(Principal member) {
        return member instanceof Schema;
    }
}
