package oracle.aurora.vm;

/**
 * An Id that is only a name and a number, with no groups and no classes, for
 * example the one that stands for an invalid Id.
 */
public class IdImpl implements Id
{
  private final String name;
  private final int number;

  public IdImpl(String name, int number) {
    this.name = name;
    this.number = number;
  }

  public Id[] getGroups() {
    return new Id[0];
  }

  public int getNumber() {
    return number;
  }

  /**
   * No class is found in the context of an Id that is not an owner.
   */
  public Class lookupClass(String className) throws ClassNotFoundException {
    throw new ClassNotFoundException(className + " in <" + name + ">");
  }

  public boolean inGroup(Id group) {
    return false;
  }

  public String getName() {
    return name;
  }

  public String toString() {
    return name;
  }
}
