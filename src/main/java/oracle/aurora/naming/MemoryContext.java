package oracle.aurora.naming;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.naming.Binding;
import javax.naming.CompoundName;
import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NotContextException;
import javax.naming.OperationNotSupportedException;

/**
 * An in-memory naming context. A one-component name is bound in the local table. A longer name is
 * handed to the Context bound under its first component, with the rest of the name.
 */
public class MemoryContext implements Context
{

    /**
     * Adapts a plain Enumeration to NamingEnumeration. close does nothing, and hasMore and next
     * never throw NamingException.
     */
    class MemoryContextEnumeration implements NamingEnumeration
    {
        private Enumeration list;

        MemoryContextEnumeration( Enumeration e )
        {
            this.list = e;
        }

	public void close() throws NamingException
	{}

	public boolean hasMore() throws NamingException
        {
	    return hasMoreElements();
	}

	public boolean hasMoreElements()
        {
	   return list.hasMoreElements();
	}

	public Object next() throws NamingException
        {
	    return nextElement();
	}

	public Object nextElement()
        {
	    return list.nextElement();
	}
    }

    private Hashtable env;
    private NameParser parser;

    /**
     * All reads and writes are synchronized on this table. The lock is held only for the single
     * get, put or remove, and it is released before calling into a child context.
     */
    private final Hashtable bindings = new Hashtable();

    /**
     * Loaded once, when the class is initialized. getBundle throws MissingResourceException at
     * that point if the bundle is absent.
     */
    private static ResourceBundle resMessages =
            	ResourceBundle.getBundle("oracle.aurora.naming.Messages");

    /**
     * Names are read left to right with "/" between the components, the way composeName joins
     * them: "a/b" has the components "a" and "b".
     */
    private static final Properties syntax = new Properties();
    static {
        syntax.put("jndi.syntax.direction", "left_to_right");
        syntax.put("jndi.syntax.separator", "/");
    }

    private static final NameParser nameParser = new NameParser() {
        public Name parse(String name) throws NamingException {
            return new CompoundName(name, syntax);
        }
    };

   /**
    * Creates an empty context.
    *
    * @param env the environment; the context keeps its own copy, null gives an empty one
    */
    public MemoryContext(Hashtable env)
    {
        this.env = (env == null) ? new Hashtable() : (Hashtable) env.clone();
        this.parser = nameParser;
    }

   /**
    * Adds a new property to the environment of this context.
    *
    * @param propName the property name
    * @param value the property value
    *
    * @return previous value of the property, null if none
    */
    public Object addToEnvironment(String propName, Object value)
	                throws NamingException
    {
        // This changes the same table that getEnvironment returns, so earlier callers of
        // getEnvironment see the change.
        return this.env.put (propName, value);
    }

   /**
    * Binds a name to an object.
    *
    * @param name Name of the binding to be bound.
    * @param obj Object to bind to the Name parameter
    */
    public void bind(String name, Object obj) throws NamingException
    {
        bind(parse(name), obj);
    }

    public void bind(Name name, Object object) throws NamingException
    {
        // An existing binding under the same name is replaced, so at this level bind behaves like
        // rebind.
        if (name.size() == 0)
            throw new InvalidNameException (resMessages.getString("NAME_IS_EMPTY"));
        else if (name.size() == 1) {
	    synchronized(bindings) {
		bindings.put(name.get(0), object);
	    }
	    return;
        }
        try {
            Context enclosingCtx = null;
	    synchronized(bindings) {
		enclosingCtx = (Context) (bindings.get(name.get(0)));
	    }
            if (enclosingCtx == null)
                throw new NameNotFoundException (name.get(0));
            enclosingCtx.bind(name.getSuffix(1), object);
        } catch (ClassCastException c) {
            throw new NotContextException (name.get(0));
        }
    }

   /**
    * Closes this context.
    *
    * @exception NamingException   Thrown if an exception occurred during close
    */
    public void close() throws NamingException
    {
    }

   /**
    * Composes the name of this context name with a given name
    *
    * @param name the name to compose
    * @param prefix the prefix 
    *
    * @return the new composite name
    */
    public String composeName(String name, String prefix) 
	             throws NamingException
    {
        // An empty prefix or an empty name returns the other one unchanged. For example, ("b",
        // "a") gives "a/b".
        if (prefix.equals (""))
            return name;
        else if (name.equals (""))
            return prefix;
        else
            return (prefix + "/" + name);
    }

    public Name composeName(Name name, Name prefix) 
		   throws NamingException
    {
        // The prefix is cloned so the caller's Name is not changed. For example, prefix a/b with
        // name c gives a/b/c.
        Name result = (Name) (prefix.clone());
        result.addAll(name);
        return (result);
    }

   /**
    * Creates an empty context, with a copy of this context's environment, and binds it under
    * the given name.
    *
    * @param name name of context to create
    *
    * @return the new context
    *
    * @exception NameAlreadyBoundException thrown if the name is already bound
    */
    public Context createSubcontext(String name) throws NamingException
    {
        return createSubcontext(parser.parse(name));
    }

    public Context createSubcontext(Name name) throws NamingException
    {
        if (name.size() == 0)
            throw new InvalidNameException (resMessages.getString("NAME_IS_EMPTY"));
        else if (name.size() == 1) {
            Context ctx = new MemoryContext(env);
	    synchronized(bindings) {
		if (bindings.containsKey(name.get(0)))
		    throw new NameAlreadyBoundException (name.get(0));
		bindings.put(name.get(0), ctx);
	    }
	    return ctx;
        }
        try {
            Context enclosingCtx = null;
	    synchronized(bindings) {
		enclosingCtx = (Context) (bindings.get(name.get(0)));
	    }
            if (enclosingCtx == null)
                throw new NameNotFoundException (name.get(0));
            return enclosingCtx.createSubcontext(name.getSuffix(1));
        } catch (ClassCastException c) {
            throw new NotContextException (name.get(0));
        }
    }

   /**
    * Destroy the sub-context specified inside the current context.
    *
    * @param context sub-context to destroy
    *
    * @exception NamingException     thrown if the name is empty or does not
    *                           denote a context
    */
    public void destroySubcontext(String context) throws NamingException
    {
        destroySubcontext(parser.parse(context));
    }

    public void destroySubcontext(Name name) throws NamingException
    {
        if (name.size() == 0)
            throw new InvalidNameException (resMessages.getString("NAME_IS_EMPTY"));
        else if (name.size() == 1) {
            try {
                Context ctx = null;
		synchronized(bindings) {
		    // The binding is removed before the cast is checked. A non-context object under this
		    // name is therefore already unbound when NotContextException is thrown.
		    ctx =(Context) (bindings.remove(name.get(0)));
		}
                // Destroying a name that is not bound does nothing.
                if (ctx != null)
                    ctx.close();
            } catch (ClassCastException c) {
                throw new NotContextException ();
            }
            return;
        }
        try {
	    Context  enclosingCtx = null;
	    synchronized(bindings) {
		enclosingCtx = (Context) (bindings.get(name.get(0)));
	    }
            if (enclosingCtx == null)
                throw new NameNotFoundException (name.get(0));
            enclosingCtx.destroySubcontext(name.getSuffix(1));
        } catch (ClassCastException c) {
            throw new NotContextException (name.get(0));
        }        
    }

   /**
    * Get the enumeration for this context's bindings
    *
    * @return bindings enumeration
    */
    private Enumeration getBindings() {
	// The bindings are copied into a snapshot under the lock, so the returned enumeration is
	// unaffected by later bind or unbind calls. Keys are Strings because they come from Name.get.
	Vector b = null;
	synchronized(bindings) {
	    b = new Vector(bindings.size());
	    Enumeration keys = bindings.keys ();
	    while(keys.hasMoreElements()) {
		String key = (String) keys.nextElement();
		Object obj = bindings.get(key);
		b.addElement(new Binding(key, obj));
	    }
	}
        return (b.elements());
    }

   /**
    * Get this context's environment
    *
    * @return the environment, null is empty
    *
    * @exception NamingException   Thrown if an exception occurred during retreival
    *                         of context environment
    */
    public Hashtable getEnvironment() throws NamingException
    {
        // The live table is returned, not a copy.
        return (env);
    }

   /**
    * get the full name of this context in the name space.
    *
    * @return the full name
    *
    * @exception NamingException   Thrown if an exception occurred during retreival
    *                         of the name
    */
    public String getNameInNamespace() throws NamingException
    {
        throw new OperationNotSupportedException("Cannot retreive full name");
    }

   /**
    * Get a name parser
    *
    * @param name name to be parsed
    *
    * @return the name parser
    *
    * @exception NamingException   thrown if an exception occurred during the 
    *                         name object creation
    */
    public NameParser getNameParser(String name) throws NamingException
    {
        // The same parser is returned whatever name is given.
        return (parser);
    }

    public NameParser getNameParser(Name name) throws NamingException
    {
        return (parser);
    }

   /**
    * List the bindings in this context
    *
    * @param ctxName the context name
    *
    * @return the list
    *
    * @exception NamingException   thrown if an exception occurred during bindings retrieval
    */
    public NamingEnumeration list(String ctxName) throws NamingException
    {
        // This yields Binding objects, which are also NameClassPairs, so list and listBindings
        // return the same elements.
        return listBindings(ctxName);
    }

    public NamingEnumeration list(Name name) throws NamingException
    {
        return listBindings(name);
    }

   /**
    * List the bindings in this context
    *
    * @param contextName the context name
    *
    * @return the list
    *
    * @exception NamingException   thrown if an exception occurred during bindings retrieval
    */

    public NamingEnumeration listBindings(String contextName) throws NamingException
    {
        return listBindings(parser.parse(contextName));
    }

    public NamingEnumeration listBindings(Name name) throws NamingException
    {
        // An empty name lists this context itself.
        if (name.size() == 0) {
            return (new MemoryContextEnumeration(getBindings ()));
        }
        try {
	    Context ctx = null;
	    synchronized(bindings) {
		ctx = (Context) (bindings.get(name.get(0)));
	    }
            if (ctx == null)
                throw new NameNotFoundException (name.get(0));
            // For a one-component name the suffix is empty, so the child lists its own bindings.
            return (ctx.listBindings(name.getSuffix(1)));
        } catch (ClassCastException c) {
            throw new NotContextException(name.toString());
        }
    }

   /**
    * Retreives the associated object for a given name.
    *
    * @param name the name of the looked up object
    *
    * @return the object
    *
    * @exception NamingException   thrown if an exception occured during name lookup
    */
    public Object lookup(String name) throws NamingException
    {
        return (lookup(parser.parse(name)));
    }

    public Object lookup(Name name) throws NamingException
    {
        // An empty name resolves to this context.
        if (name.size() == 0) {
            return this;
        } 
        try {
	    Object obj = null;
	    synchronized(bindings) {
		obj = bindings.get(name.get(0));
	    }
            // A missing first component gives NameNotFoundException. A non-context object met
            // along the path gives NotContextException carrying the whole name.
            if (obj == null) { 
                throw new NameNotFoundException (name.get(0));
            } else {
                if (name.size() == 1) {
                    return obj;
                }
                else {
                    return ((Context)obj).lookup(name.getSuffix(1));
                }
            }
        } catch (ClassCastException c) {
            throw new NotContextException (name.toString());
        }
    }

   /**
    * Retreives the associated object for a given name, same as lookup.
    *
    * @param name the name of the looked up object
    *
    * @return the object
    *
    * @exception NamingException   thrown if an exception occured during name lookup
    */
    public Object lookupLink(String name) throws NamingException
    {
        // This context stores no link objects, so lookupLink resolves exactly like lookup.
        return lookup(name);
    }

    public Object lookupLink(Name name) throws NamingException
    {
        return lookup(name);
    }

    protected Name parse(String name) throws NamingException {
        return (parser.parse(name));
    }

   /**
    * Get this context's default password: returns null if no
    * password is given.
    *
    * @return secret the password
    */
    public String password ()
    {
        // This key is the standard JNDI security-credentials property. A non-String value makes
        // the cast throw.
        return (String)env.get ( "java.naming.security.credentials" );
    }

   /**
    * Binds a name to an object, overwriting any existing binding.
    *
    * @param name Name of the binding.
    * @param obj Object to bind to the Name
    *
    * @exception NamingException   Thrown if an exception occured during the binding.
    */

    public void rebind(String name, Object obj) throws NamingException
    {
        rebind(parser.parse(name), obj);
    }

    public void rebind(Name name, Object object) throws NamingException
    {
        if (name.size() == 0)
            throw new InvalidNameException (resMessages.getString("NAME_IS_EMPTY"));
        else if (name.size() == 1) {
	    synchronized(bindings) {
		bindings.put(name.get(0), object);
	    }
	    return;
        }
        try {
            Context enclosingCtx = null;
	    synchronized(bindings) {
		enclosingCtx = (Context) (bindings.get(name.get(0)));
	    }
            if (enclosingCtx == null)
                throw new NameNotFoundException (name.get(0));
            enclosingCtx.rebind(name.getSuffix(1), object);
        } catch (ClassCastException c) {
            throw new NotContextException (name.get(0));
        }
    }

   /**
    * Removes a property in the environment of this context.
    *
    * @param name name of the env. property to remove
    *
    * @return  property value returned, null if not exist
    */
    public Object removeFromEnvironment(String name) throws NamingException
    {
        return env.remove(name);
    }

   /**
    * Renames the name of an object.
    *
    * @param name Name of the object.
    * @param newname New name of the object 
    *
    * @exception NameNotFoundException      If the name does not exist.
    */
    public void rename(String name, String newname) throws NamingException
    {
        rename(parser.parse(name), parser.parse(newname));
    }

    public void rename(Name name, Name newname) throws NamingException
    {
        if ((name.size() == 0) || (newname.size() == 0))
            throw new InvalidNameException (resMessages.getString("ONE_OR_BOTH_NAMES_EMPTY"));
        // The lookup runs first, so a missing name fails before anything changes. The steps are
        // not atomic: other threads can see the object under both names between bind and unbind.
        Object object = lookup(name);
        bind(newname, object);
        unbind(name);
    }

   /**
    * Unbinds an object.
    *
    * @param name Name whose associated object is unbound
    *
    * @exception InvalidNameException Thrown if the name is empty.
    */
    public void unbind(String name) throws NamingException
    {
        unbind(parser.parse(name));
    }

    public void unbind(Name name) throws NamingException
    {
        if (name.size() == 0)
            throw new InvalidNameException (resMessages.getString("NAME_IS_EMPTY"));
        else if (name.size() == 1) {
	    synchronized(bindings) {
		// Removing a name that is not bound is silently ignored.
		bindings.remove(name.get(0));
	    }
	    return;
        }
        try {
            Context enclosingCtx = null;
	    synchronized(bindings) {
		enclosingCtx = (Context) (bindings.get(name.get(0)));
	    }
            if (enclosingCtx == null)
                throw new NameNotFoundException (name.get(0));
            enclosingCtx.unbind(name.getSuffix(1));
        } catch (ClassCastException c) {
            throw new NotContextException (name.get(0));
        }
    }

}
