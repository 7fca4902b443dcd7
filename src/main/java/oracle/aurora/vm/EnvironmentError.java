package oracle.aurora.vm;

/**
 * A failure of the environment the VM runs in that the running code cannot
 * recover from; callers pass it on.
 */
public class EnvironmentError extends Error
{
}
