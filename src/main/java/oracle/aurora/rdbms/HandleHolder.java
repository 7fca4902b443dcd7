/*
 * Mutable record of a handle's index, owner number, type and name.
 */
package oracle.aurora.rdbms;

public class HandleHolder {
  public Handle handle;
  public long   index;
  public int    ownerNumber;
  public int    type;
  public String name;
}
