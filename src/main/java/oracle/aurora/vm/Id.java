package oracle.aurora.vm;

/**
 * This interface identifies an owner, such as a schema, in whose context
 * classes are looked up, and the groups it belongs to.
 *
 * @see java.lang.Class
 * @see java.lang.ClassLoader
 */
public interface Id
{
	/**
	 *  Returns an array of Id objects that this Id is a member of.
	 * @return {@code Id[]} An array of Id Objects that this Id is a member of.
	 */
  Id[] getGroups();
 
  /**
   * Returns the number of this Id.
   * @return The number of this Id.
   */ 
  int getNumber();   
 
  /**
   * Looks up a {@code java.lang.Class} with a given name in the context of this Id.
   *
   * @param name The name of the class.
   * @return The {@code java.lang.Class} found.
   * @throws ClassNotFoundException
   *         If a {@code java.lang.Class} with this name is not found.
   */
  Class lookupClass(String name) throws ClassNotFoundException;

  
  /**
   * This method checks to see if this id is a member of the specified group.
   *
   * @param group An {@code Id} identifying the group.
   * @return boolean {@code true} if this group is one you belong to.
   *         {@code false} otherwise.
   */
  boolean inGroup(Id group);
  
  
  /**
   * This method returns the name of this 'Id'.
   *
   * @return {@code String} the name of this 'Id'
   */
  String getName();
}
