package oracle.aurora.vm;

/**
 * A handle to a unit installed in the environment (a source, class or
 * resource), as {@code EnvironmentSpecific.lookupIUHandle} returns it. The
 * environment's handle classes implement it.
 */
public interface IUHandle
{
}
