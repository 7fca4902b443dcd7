/*
 * Lists the classes a stored handle refers to, either as ClassHandle objects or as plain names.
 * Both come from one native query whose first flag asks for names only, and the second argument
 * labels the calling method; a null from the query is passed on unchanged.
 */
package oracle.aurora.rdbms;

public abstract class ReferencingHandle extends Handle {

  ReferencingHandle (String name, Schema schema, long index) {
    super(name, schema, index);
  }

  /**
   * Enumerate all referenced class handles.
   * */

  public ClassHandle[] referencedClassHandles()
                  throws ObjectTypeChangedException {

    HandleHolder[] holders = (HandleHolder[]) referencedClasses (false, this + ".referencedClassHandles");
    if (holders == null) return null;
    int length = holders.length;

    ClassHandle[] handles = new ClassHandle [length];
    // Each holder is converted through ClassHandle.intern, keeping the order the native query
    // returned.
    for (int i=0; i<length; i++)
      handles[i] = ClassHandle.intern (holders[i]);

    return handles;
  }

  /**
   * Enumerate all referenced class names.
   * */

  public String[] referencedClassNames()
                  throws ObjectTypeChangedException {
    return (String[])referencedClasses (true, this + ".referencedClassNames");
  }

  private native Object[] referencedClasses (boolean namesOnly, String where)
                  throws ObjectTypeChangedException;
}
