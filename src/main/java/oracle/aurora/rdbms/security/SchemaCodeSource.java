package oracle.aurora.rdbms.security;

import java.security.CodeSource;
import java.security.cert.Certificate;

import oracle.aurora.rdbms.Schema;
import oracle.aurora.vm.Id;

/**
 * The source of the classes of one schema: a code source without a location,
 * naming the schema whose permissions its classes get.
 */
public class SchemaCodeSource extends CodeSource {

  private final Schema schema;

  public SchemaCodeSource(Schema schema) {
    super(null, (Certificate[]) null);
    this.schema = schema;
  }

  public Schema getSchema() {
    return schema;
  }

  /** The schema, as the Id the policy table keeps permissions for. */
  public Id getUser() {
    return schema;
  }
}
