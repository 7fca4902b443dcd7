package oracle.aurora.rdbms;

/**
  Stands for the user the session logged in as (owner number -3).
 */
public class LoginSchema extends DbmsUser {

    LoginSchema() {
        super(fixedName("SESSION_USER"), LOGIN_OWNER_NUMBER);
    }

    /**
      Return the schema of the login user.
     */
    public Schema concreteSchema() { return Schema.lookup(LOGIN_OWNER_NUMBER); }

    public boolean isConcrete() { return false; }
}
