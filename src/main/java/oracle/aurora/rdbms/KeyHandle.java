/*
 * Reusable cache probe: index 0 keeps it unregistered, and init() resets name, schema and type
 * before each lookup.
 */
package oracle.aurora.rdbms;

class KeyHandle extends Handle {
  int type;

  KeyHandle() {
    super(null, null, 0L);
  }

  void init(String name, Schema schema, int type) {
    this.name = name;
    this.schema = schema;
    this.type = type;
  }

  public String toString() {
    return "<Key Handle: " + name + "|" + schema + "|" + type + ">";
  }

  public int type() {
    return type;
  }
}
