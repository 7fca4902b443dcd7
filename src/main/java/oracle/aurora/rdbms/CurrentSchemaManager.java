package oracle.aurora.rdbms;

import java.util.Stack;

/**
 * Base of the classes allowed to change who the session runs as: they make a
 * schema the current (effective) one for a while and restore the previous one
 * afterwards, or reauthorize the session as another user.
 */
public abstract class CurrentSchemaManager {

  /**
   * The schemas pushed through __pushSchema(Schema) with the kernel's token of
   * each push, for the matching __popSchema(Schema).
   */
  private final Stack pushed = new Stack();

  protected CurrentSchemaManager() {}

  /**
   * Makes the schema with the given owner number the current one. Returns the
   * token that the matching __popSchema(int) passes back.
   */
  protected final int __pushSchema(int ownerNumber) {
    return DbmsJava.pushEffectiveUser(ownerNumber);
  }

  /**
   * Restores the schema that was current before the push that returned token.
   */
  protected final void __popSchema(int token) {
    DbmsJava.popEffectiveUser(token);
  }

  protected final void __pushSchema(Schema schema) {
    Object[] entry = { schema, null };
    pushed.push(entry);
    entry[1] = new Integer(__pushSchema(schema.ownerNumber()));
  }

  /**
   * Undoes the last push recorded here if it was of this schema; nothing is
   * popped when it was of another schema. A push the kernel refused is only
   * forgotten.
   */
  protected final void __popSchema(Schema schema) {
    if (pushed.isEmpty() || ((Object[]) pushed.peek())[0] != schema)
      return;
    Object[] entry = (Object[]) pushed.pop();
    if (entry[1] != null)
      __popSchema(((Integer) entry[1]).intValue());
  }

  /**
   * Reauthorizes the session as the user in holder; idType tells how holder
   * names it (DbmsJava.DB_USERID for an owner number), mode 2 marks the system
   * user. Returns 0 on success.
   */
  protected final int __reauthorize(ReauthHolder holder, int idType, int mode) {
    return DbmsJava.kpoReauth(holder, idType, mode);
  }
}
