package oracle.aurora.mts;

import java.io.IOException;

import javax.servlet.ServletException;

public interface ProcessingStage extends Cloneable
{
	public ProcessingStage clone(Service service);
	
	/**
	 * Returns true if this stage supports the ability for an exception
	 * to be thrown based on processing performed by one or more subsequent
	 * stages.  Any stage that returns true for this method will not receive
	 * any notification that an exception occurred -- it will only learn of
	 * the exception through the ProcessingState.getPipelineExceptions()
	 * method.  Any stage that returns false for this method will receive
	 * notification as soon as processing within any subsequent stage results
	 * in an exception being thrown.
	 */
	
	boolean handlesException();
	
	/**
	 * Per-request data goes into the state. Anything that must survive across requests belongs in
	 * the stage.
	 */
	public void process(ProcessingState param)
		throws ServletException, IOException;
}
