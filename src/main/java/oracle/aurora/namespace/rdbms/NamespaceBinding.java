package oracle.aurora.namespace.rdbms;

import java.util.Hashtable;

import javax.naming.NamingException;

import oracle.aurora.namespace.BindingDigest;
import oracle.sql.Datum;
import oracle.sql.NUMBER;

/**
  This class is used to represent a row in the namespace table.

  Note that the binding_type here does not have a public interface like the pre-existing public interface
  for representing the type of a binding.  e.g. Binding.OBJECT.
 */

final class NamespaceBinding {

  NUMBER parent;    // Handle to parent context
  NUMBER child;     // Handle to child object
  String id;        // The string only meaningful in the child context
  NUMBER binding_type; // The kind of the child (object, context, reference or link)

  // The references met in this session, one a node, so each is dereferenced once a session
  private static final Hashtable references = new Hashtable();

  public static final NUMBER OBJECT_TYPE = new NUMBER(0);
  public static final NUMBER CONTEXT_TYPE = new NUMBER(1);
  public static final NUMBER REFERENCE_TYPE = new NUMBER(2);
  public static final NUMBER LINK_TYPE = new NUMBER(3);


  /* CONSTRUCTORS */

  NamespaceBinding(NUMBER parent, NUMBER child, String id, NUMBER binding_type) {
    this.parent = parent;
    this.child = child;
    this.id = id;
    this.binding_type = binding_type;
  }

  static NamespaceBinding Context(NUMBER parent, NUMBER child, String id) {
    return new NamespaceBinding(parent, child, id, CONTEXT_TYPE);
  }

  static NamespaceBinding Link(NUMBER parent, NUMBER child, String id) {
    return new NamespaceBinding(parent, child, id, LINK_TYPE);
  }

  static NamespaceBinding Reference(NUMBER parent, NUMBER child, String id) {
    return new NamespaceBinding(parent, child, id, REFERENCE_TYPE);
  }

  BindingDigest binding() {

    String fName;

    // Want the canonical name, but no way to produce it.
    // All names will be fully qualified from the root, so
    // it is okay to have the id being the fully-qualified
    // name.
    //
    fName = fullName();

    return new BindingDigest(fName, className(), true, this.binding_type.equals(LINK_TYPE));
  }

  public String className() {

     if (this.binding_type.equals(CONTEXT_TYPE)) {
       return "javax.naming.Context";
     } else {
       // REFERENCE_TYPE and LINK_TYPE are not distinguished here
       return "java.lang.Object";
     }

  }

  public String fullName() {

    // The id is already a fully qualified name.
    return id;

  }

  /**
    Materializes the bound object for this row.
    @param environment The environment passed on to a looked-up context
   */
  Object lookup(Hashtable environment) throws NamingException {

    if (this.binding_type.equals(CONTEXT_TYPE)) {
      return new SessionContext( child, environment );
    } else if (this.binding_type.equals(REFERENCE_TYPE) || this.binding_type.equals(LINK_TYPE)) {
      SessionReference ref = (SessionReference) references.get( child );
      if (ref == null) references.put( child, ref = new SessionReference( child ) );
      return ref;
    } else {
      // Plain objects are not looked up from a store; a placeholder is returned.
      return new Object();
    }

  }

  public String toString() {

    String type=null;
    
    if (this.binding_type.equals(CONTEXT_TYPE)) {
      type = "Context";
    } else if (this.binding_type.equals(REFERENCE_TYPE)) {
      type = "Reference";
    } else if (this.binding_type.equals(LINK_TYPE)) {
      type = "Link";
    } else if (this.binding_type.equals(OBJECT_TYPE)) {
      type = "Object";
    } else {
      type = "INVALID";
    }

    return new StringBuffer( "Entry <" ).append( type ).append(  ">: ").append( parent ).append(  " : " ).append( child ).append(  " : " ).append( id ).toString();
  }

}
