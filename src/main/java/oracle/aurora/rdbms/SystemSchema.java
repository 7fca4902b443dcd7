package oracle.aurora.rdbms;

/**
  The schema SYS (owner number 0), which owns the objects installed at
  bootstrap time.
 */
public class SystemSchema extends DbmsUser {

    SystemSchema() {
        super(fixedName("SYS"), SYSTEM_OWNER_NUMBER);
    }

    /**
      Enter this object into the Schema lookup table under owner number 0, with
      the name the kernel gives it, unless a schema is entered there already.
     */
    void set() {
        Schema.lookup(SYSTEM_OWNER_NUMBER, this);
    }
}
