package oracle.aurora.mts;

/**
 * This class represents exceptions thrown during configuration.
 * The class extends InstantiationException.
 */
public class ConfigException extends InstantiationException
{
	/**
	 * As a subclass of InstantiationException, it is caught by handlers of that type.
	 */
	public ConfigException()
	{
		super();
	}
	
	public ConfigException(String s)
	{
		super(s);
	}
}
