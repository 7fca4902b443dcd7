package oracle.aurora.rdbms;

/**
  Stands for no owner (owner number -1). Its name "-" names it in a resolver:
  a name matched by a pattern paired with "-" is accepted without being looked
  up in any schema. Objects cannot be created in it.
 */
public class NoSchema extends Schema {

    NoSchema() {
        super(DbmsUser.fixedName("-"), NO_OWNER_NUMBER);
    }
}
