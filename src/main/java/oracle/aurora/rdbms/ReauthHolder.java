package oracle.aurora.rdbms;

/**
 * The identity a reauthorization switches to, handed to the kernel.
 */
public class ReauthHolder {
    public int userid;
}
