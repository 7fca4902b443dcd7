/*
 * Supplies the message patterns for this namespace as a list resource bundle, which
 * NamespaceErrors loads by its class name; each pattern is a MessageFormat text where {0} takes
 * the name or detail passed in.
 */
package oracle.aurora.namespace.rdbms;

import java.util.ListResourceBundle;

/**
  This class defines the errors and warnings for the Rdms 
  implementation of Naming.
 */
public class Messages extends ListResourceBundle {

  /**
   * Keys are matched exactly by NamespaceErrors.msg, so a key missing here yields its "not found"
   * text, not an exception. The last pattern has no {0}, so any argument given with it is dropped.
   */
  static final Object[][] contents = {

    { "ALREADY_BOUND",
      "name is already bound: {0}"},
    { "NAME_NOT_EXIST",
      "name does not exist: {0}"},
    { "NOT_BOUND",
      "name is not bound: {0}"},
    { "CANNOT_BIND_EMPTY_NAME",
      "cannot bind an empty name"},
    { "CANNOT_CREATE_SUBCONTEXT_EMPTY_NAME",
      "cannot create a subcontext with an empty name"},
    { "CANNOT_CREATE_SUBCONTEXT_NOT_DIR_CONTEXT",
      "the new subcontext is not a directory context"},
    { "INVALID_BIND_OBJECT",
      "only a Reference, a Referenceable or a context of this namespace can be bound"},
    { "IO_EXCEPTION_WRITING_BLOB",
      "I/O error writing an attribute: {0}"},
    { "NOT_A_CONTEXT",
      "not a context: {0}"},
    { "NOT_A_DIR_CONTEXT",
      "not a directory context: {0}"},
    { "NO_PERMISSION",
      "no permission: {0}"},
    { "OPERATION_NOT_SUPPORTED",
      "operation not supported"},
    { "SQL_EXCEPTION",
      "SQL error: {0}"},
    { "UNEXPECTED_EXCEPTION_DESERIALIZING",
      "An unexpected exception occurred deserializing deployment descriptor: "}
  };

  /**
   * Returns the shared static array itself; the bundle reads it when it builds its lookup table.
   */
  public Object[][] getContents() { return contents; }

}
