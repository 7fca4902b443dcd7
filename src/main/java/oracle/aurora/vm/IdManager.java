package oracle.aurora.vm;

/**
 * This interface is used to find {@code Id} objects.
 */
public interface IdManager
{

  /**
   * Returns the current Id.
   */
  Id currentId();

  /**
   * Returns the Id with the given name.
   *
   * @throws IdNotFoundException if there is no such Id
   */
  Id getId(String name) throws IdNotFoundException;

  /**
   * Returns the Id with the given number.
   *
   * @throws IdNotFoundException if there is no such Id
   */
  Id getId(int number) throws IdNotFoundException;

  /**
   * Returns the Id that stands for an invalid Id.
   */
  Id invalidId();

  /**
   * Returns the Id that owns the given class.
   *
   * @throws IdNotFoundException if there is no such Id
   */
  Id owner(Class cl) throws IdNotFoundException;
}
