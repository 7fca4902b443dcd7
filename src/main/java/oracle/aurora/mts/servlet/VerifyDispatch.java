/*
 * Lets a servlet refuse forward or include dispatch by RequestDispatcherImpl.
 */
package oracle.aurora.mts.servlet;

public interface VerifyDispatch {
    public boolean verify(String uri);
    
    public boolean canForward();
    
    public boolean canInclude();
}
