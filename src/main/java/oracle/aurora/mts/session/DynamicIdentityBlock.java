/*
 * Block of work whose value() IdentityManager evaluates with a schema pushed.
 */
package oracle.aurora.mts.session;

public interface DynamicIdentityBlock extends SessionIdentityManager {
  public Object value() throws Exception;
}
