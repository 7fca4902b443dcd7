package oracle.aurora.namespace.rdbms;

import java.util.ListResourceBundle;

/**
  This class defines the errors and warnings for the Rdms 
  implementation of Naming.
 */
public class Messages extends ListResourceBundle {

  static final Object[][] contents = {

    { "ALREADY_BOUND",
      "name is already bound: {0}"},
    { "NAME_NOT_EXIST",
      "name does not exist"},
    { "UNEXPECTED_EXCEPTION_DESERIALIZING",
      "An unexpected exception occurred deserializing deployment descriptor: "}
  };

  public Object[][] getContents() { return contents; }

}
