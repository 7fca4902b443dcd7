/*
 * Turns a message key and optional arguments into display text, loading the Messages bundle on
 * first use and returning a plain fallback text when the bundle or the key cannot be found.
 */
package oracle.aurora.namespace.rdbms;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
  Formats the namespace messages from the Messages resource bundle.
 */
  class NamespaceErrors {

  private static ResourceBundle bundle;
  private static final String messageFile = "oracle.aurora.namespace.rdbms.Messages";

  static String msg(String key) {
    // A bare null resolves to the more specific Object[] overload, so no arguments are passed.
    return msg(key, null);
  }

  static String msg(String key, Object val1) {
    return msg(key, new Object[] { val1 } );
  }

  static String msg(String key, Object[] args) {

    if (bundle == null) {
      try {
        bundle = ResourceBundle.getBundle(messageFile);
      } catch (Exception e) {
        // The bundle stays null here, so the next call tries to load it again.
        return "Message file '"+messageFile+"' is missing.";
      }
    }

    try {
      return MessageFormat.format(bundle.getString(key), args);
    } catch (Exception e) {

      // Example: key FOO with args {"x"} gives "Message [FOO] not found in '...':" followed by "
      // x".
      String msg = new StringBuffer( "Message [" ).append( key ).append(  "] not found in '").append( messageFile ).append(  "':" ).toString();
      for (int i=0; args != null && i < args.length; i++) {
        msg = new StringBuffer( String.valueOf( msg ) ).append( " ").append( args[i] ).toString();
      }
      return msg;
    }

  }

}
