package oracle.aurora.rdbms;

/**
  Stands for the current schema (owner number -2), whichever it is when the
  schema is used; Handle.lookup, for example, looks up in the current schema.
 */
public class DynamicSchema extends DbmsUser {

    DynamicSchema() {
        super(fixedName("CURRENT_USER"), DYNAMIC_OWNER_NUMBER);
    }

    /**
      Return the schema that is current now.
     */
    public Schema concreteSchema() { return Schema.currentSchema(); }

    public boolean isConcrete() { return false; }
}
