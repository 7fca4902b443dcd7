/*
 * Holds the SSL settings of a service endpoint: which cipher suites to enable, and flags for
 * requiring client authentication and disabling session creation, all read from properties under
 * the endpoint's prefix. The default and supported cipher suite lists come from the platform's
 * default SSLSocketFactory, and initialize seeds the enabled suites with its defaults before
 * running the superclass initialization.
 */
package oracle.aurora.mts;

import com.sun.server.util.ExProperties;
import com.sun.server.util.LocalStringManagerImpl;

import java.util.Enumeration;
import java.util.Vector;

import javax.net.ssl.SSLSocketFactory;

import oracle.aurora.namespace.util.ParameterReferenceParser;

public class SSLServiceEndpoint extends ServiceEndpoint
{

  final static String ENDPOINT          = "endpoint.";
  final static String authPropName       = "ssl.need-clnt-auth";
  final static String sessCreatePropName = "ssl.disable-session-creation";
  final static String suitesEnabled      = "ssl.suites.enabled";

  private String[] enabledCipherSuites;

  private boolean needClientAuth;
  private boolean disableSessionCreation;

  /**
   * Joins the entries with commas and no trailing comma, e.g. {"A","B"} gives "A,B" and an empty
   * array gives "".
   */
  private static String arrayToString(String[] array)
  {
    StringBuffer buf  = new StringBuffer();
    int          last = array.length - 1;

    for (int i=0; i<=last; i++){
      buf.append(array[i]);
      if(i != last) buf.append(',');
    }
    return buf.toString();
  }

  public String [] getDefaultCipherSuites()
  {
    return getSSLFactory().getDefaultCipherSuites();
  }

  public boolean getDisableSessionCreation()
  {
    return disableSessionCreation;
  }

  public boolean getEnableClientAuth()
  {
    return needClientAuth;
  }

  public String [] getEnabledCipherSuites()
  {
    try
   {
      // Hands out a copy, so callers cannot change the stored list.
      return enabledCipherSuites.clone();
    }
    catch(Throwable t)
    {
      throw rethrow(t);
    }
  }

  private SSLSocketFactory getSSLFactory()
  {
    return (SSLSocketFactory)SSLSocketFactory.getDefault();
  }

  public String [] getSupportedCipherSuites()
  {
    return getSSLFactory().getSupportedCipherSuites();
  }

  public void initialize(ParameterReferenceParser parser) throws Exception
  {
    enabledCipherSuites = getSSLFactory().getDefaultCipherSuites(); // by default, enable the default cipher suites

    // super initialize
    super.initialize(parser);
  }

  private void load(ExProperties props)
  {
    String temp;

    // A missing or empty suite property leaves the current list as it is.
    temp = props.getProperty(propertyPrefix + suitesEnabled);
    if((temp != null) && (!temp.equals("")))
      enabledCipherSuites = stringToArray(temp);

    // Each flag falls back to its current value when its property is absent.
    needClientAuth = props.getProperty(propertyPrefix + authPropName,
				       needClientAuth);
     
    disableSessionCreation = props.getProperty(propertyPrefix +
	sessCreatePropName, disableSessionCreation);
  }

  protected LocalStringManagerImpl localStrings()
  {
    if(localStrings == null)
      localStrings = new LocalStringManagerImpl(getClass());
    return localStrings;
  }

  /**
   * Splits at every comma and keeps empty pieces: "A,,B" gives {"A","","B"}, "A," gives {"A",""},
   * and "A" gives {"A"}.
   */
  private static String[] stringToArray(String string)
  {
    int                i;
    int                j;
    Vector		tmplist;

    tmplist = new Vector();

    for(i = 0; (j = string.indexOf(",", i)) != -1; i = j+1)
      tmplist.addElement(string.substring(i, j));
    // The text after the last comma is added here, because the loop stops once no comma is left.
    tmplist.addElement(string.substring(i, string.length()));

    String[] retval = new String[tmplist.size()];

    i = 0;

    Enumeration e = tmplist.elements();
    while( e. hasMoreElements() )
      retval[i++] = (String)e.nextElement();

    return retval;
  }

  /** Rethrows the given throwable unchecked. */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
  {
    // The cast to T is erased at runtime, so the original throwable is rethrown unwrapped even
    // when it is a checked exception.
    throw (T)thrown;
  }

}
