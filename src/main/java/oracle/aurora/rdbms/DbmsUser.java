package oracle.aurora.rdbms;

import java.sql.SQLException;

import oracle.sql.CHAR;
import oracle.sql.CharacterSet;

/**
  A database user, as a user of the realm: the Schema of an owner number that is
  not a role.
 */
public class DbmsUser extends Schema {

    DbmsUser() { super(); }

    protected DbmsUser(CHAR name, int ownerNumber) {
        super(name, ownerNumber);
    }

    /**
      The name of a fixed schema, in the database character set.
     */
    static CHAR fixedName(String name) {
        try {
            return new CHAR(name, CharacterSet.make(-1));
        }
        catch (SQLException e) {
            throw new InternalError("cannot make the schema name " + name);
        }
    }
}
