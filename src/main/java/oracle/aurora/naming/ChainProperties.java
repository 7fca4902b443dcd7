package oracle.aurora.naming;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/***********************************************************************
 * ChainProperties conforms to the definition of Properties and acts
 * like Properties except it takes as input a chain of Hashtables or
 * Properties. The ChainProperties looks into the chain of properties
 * for a value in an ordered way. This gives the ability to chain
 * different potential sources of values. <p>
 * 
 * Overrides:<br>
 *      get, getProperty <p>
 * 
 * @see java.util.Properties
 *********************************************************************** 
*/

public class ChainProperties extends Properties 
{
    /**
     * The chain searched after this object's own entries, in the order the links were added. The
     * constructor's table is always the first link. A link may be a plain Hashtable or a
     * Properties.
     */
    private Vector _properties = new Vector();

   /*********************************************************************
    * Creates a Chain of Properties from the one properties table
    * passed onto it.                
    ********************************************************************* 
   */

    public ChainProperties (Hashtable properties)
    {
	// A plain Hashtable is accepted here, which is why getProperty has to handle both link types.
	_properties.addElement (properties);
    }

   /*********************************************************************
    * While constructing the chain, the user can add properties to the  
    * chain via this interface.       
    *
    * @param properties Properties to be chainned.              
    ********************************************************************* 
   */

    public void add (Properties properties)
    {
	_properties.addElement (properties);
    }

   /*********************************************************************
    * Get an entry from the ChainProperties. The entry is found if 
    * it exist anywhere in the chain of Properties.
    * 
    * @param key The key to the value to be retrieved
    * @return   Returns the object representing the lexeme, Null if 
    *           a value was not found.
    *
    * Notes: In an overided fashion, this get() looks through the chain 
    * of properties, and attempts to find the key.
    *********************************************************************
    */
	
    public Object get (Object key)
    {
	// Entries put directly into this object shadow every link in the chain.
	Object result = super.get (key);

	if (result != null)
	    return result;

	Enumeration properties = _properties.elements ();

	while (properties.hasMoreElements())
	{
	    // Each link is read with plain get, so a Properties link's defaults are not consulted
	    // here, unlike in getProperty.
	    Hashtable props = (Hashtable)properties.nextElement ();

	    result = props.get (key);

	    if (result != null)
	       break;		
	}

	return result;
    }

   /*********************************************************************
    * Override the getProperty from Properties to support chainning.
    *
    * @param name the name of the property.
    * @return Returns the string containing the value.
    *
    * Equivalent to getProperty (name, null);
    ********************************************************************* 
   */

    public String getProperty (String name)
    {
	return getProperty (name, null);
    }	

   /*********************************************************************
    * In an overidden manner, Searches for the property with the 
    * specified name. If the property is not found in the default property
    * list, then getProperty looks into each of the chain of Properties for 
    * a value, return the first one found. The method returns the default
    * value if the property is not found.
    *
    * @param name         the name of the property.
    * @param defaultValue a default value.
    * @return             the value in this property list with the specified
    *                     key value.
    *********************************************************************
    */
    public String getProperty (String name, String defaultValue)	
    {
	String    result = super.getProperty (name);

	if (result != null)
	    return result;

	Enumeration properties = _properties.elements();

	while (properties.hasMoreElements ())
	{
            /* 
	     * Have to accomodate two cases, the passed in property 
             * maybe a Hashtable or Properties            
	     */
	    Object entry = properties.nextElement();
	    // A Properties link is read with getProperty, which also consults that link's defaults. A
	    // plain Hashtable link falls through to the cast below, so a non-String value there raises
	    // ClassCastException to the caller.
	    try {
		Properties props = (Properties)entry;

		result = props.getProperty (name);
             }

            catch( ClassCastException c )
            {
                Hashtable props = (Hashtable)entry;
                result = (String)props.get (name);                
            }

	    if (result != null)
		break;		
	}

	// The default is used only when neither this object nor any link holds the name.
	return (result == null) ? defaultValue : result;
    }

   /*********************************************************************
    * In an overidden manner, returns the contents values in this Hashtable.
    * 
    * @return   a string representation of this Hashtable.
    *********************************************************************
    */

    public String toString()
    {
	// The output is this object's own table followed by each link's toString, joined with no
	// separator.
	StringBuffer sb = new StringBuffer (super.toString());

 	Enumeration properties = _properties.elements ();

	while (properties.hasMoreElements())
	{
	    Object props = properties.nextElement ();
	    sb.append (props);
	}

	return sb.toString ();
    }
}
