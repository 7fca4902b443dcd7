package oracle.aurora.mts;

/**
 * This class maintains a simple exception stack utilized by the
 * ProcessingState class during request processing.
 */
public class PipelineExceptions
{
	/**
	 * Slots at or beyond exceptionStackLength hold no current entry.
	 */
	private Exception[] exceptionStack = null;
	private int exceptionStackLength = 0;
	
	/**
	 * Creates an empty exception stack
	 */
	public PipelineExceptions()
	{
		exceptionStack = new Exception[16];
	}
	
	/**
	 * Retrieves the exception at the specified index.
	 */
	public Exception getException(int i)
	{
		// Valid indexes run from 0 to exceptionStackLength - 1.
		if (i < 0 || i >= exceptionStackLength)
			throw new IllegalArgumentException(Integer.toString(i) + " " + exceptionStackLength);
		return exceptionStack[i];
	}
	
	/**
	 * Returns the number of Exceptions in the stack
	 */
	public int getExceptionStackLength()
	{
		return exceptionStackLength;
	}
	
	/**
	 * Returns true if the stack is empty.
	 */
	public boolean isExceptionStackEmpty()
	{
		return exceptionStackLength == 0;
	}
	
	/**
	 * Pushes the exception onto the stack.
	 */
	public void pushException(Exception thr)
	{
		pushException(null, thr);
	}
	
	/**
	 * Pushes the exception onto the stack.
	 */
	public void pushException(ProcessingStage stage, Exception thr)
	{
		// Capacity doubles one push before the array fills. With 16 slots, the 16th push (15 + 1
		// >= 16) grows it to 32.
		if (exceptionStackLength+1 >= exceptionStack.length) {
			Exception[] stack = new Exception[exceptionStack.length<<1];
			System.arraycopy(exceptionStack, 0, stack, 0, exceptionStack.length);
			exceptionStack = stack;
		}
		
		exceptionStack[exceptionStackLength++] = thr;
	}
	
	/**
	 * Empties the stack.
	 */
	protected void reset()
	{
		// Only the count is cleared, so the array keeps its size for the next request.
		exceptionStackLength = 0;
	}
}
