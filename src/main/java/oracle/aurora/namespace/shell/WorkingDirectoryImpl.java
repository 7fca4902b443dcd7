package oracle.aurora.namespace.shell;

import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

import oracle.aurora.namespace.SessionNameParser;
import oracle.aurora.naming.ChainProperties;

/**
 * Contextual indication of the contexts within the namespace. This class
 * allows for context gatherings through the namespace in a relative manner.
 * 
 **/

public class WorkingDirectoryImpl implements WorkingDirectory {

    protected ChainProperties environment;
    protected Context ic;
    protected Context wd;
    protected Name wd_name;

    /**
     * One parser is shared by every instance, and both getNameParser overloads return it whatever
     * name they are given.
     */
    static final SessionNameParser PARSER = new SessionNameParser();

    private WorkingDirectoryImpl() {
    }

    /**
     * Creates a working directory using the given initial context and the
     * given environment.
     */
    public WorkingDirectoryImpl(Properties env, Context initialContext)
        throws NamingException {
	// The working directory starts at the initial context itself, and its name starts as the
	// parsed root.
	ic = initialContext;
	wd = ic;
	environment = new ChainProperties(env);
	wd_name = rootName();
    }

    public Object addToEnvironment(String propName, Object propValue)
        throws NamingException {
	return environment.put(propName, propValue);
    }

    public void bind(String name, Object obj)
        throws NamingException {
	bind(parse(name), obj);
    }

    public void bind(Name name, Object obj)
        throws NamingException {
	Name t_name = transform(name);
	// A name under the current directory goes to wd with the first wd_name.size() components
	// dropped. With wd_name [a, b] and t_name [a, b, c], wd receives [c].
	if (t_name.startsWith(wd_name))
	    wd.bind(t_name.getSuffix(wd_name.size()), obj);
	else ic.bind(t_name, obj);
    }

    public void cd(String directory)
        throws NamingException {
	cd(parse(directory));
    }

    public void cd(Name name)
        throws NamingException {
	Object o = null;
	try {
	    // An empty name leaves the working directory unchanged and skips the lookup.
	    if (name.size() == 0)
		return;
	    o = lookup(name);
	    // The cast runs before the assignment, so a target that is not a Context leaves wd and
	    // wd_name as they were.
	    wd = (Context) o;
	    // transform still sees the old wd_name here, so a relative name is resolved from the
	    // directory being left.
	    wd_name = transform(name);
	} catch (NamingException e) {
	    // A lookup failure is rethrown as a ToolsException through fail2, while a target that is
	    // not a directory surfaces as a NamingException from fail1.
	    fail2("NAMING_EXCEPTION", name.toString(), e.getMessage());
	} catch (ClassCastException e) {
	    fail1("NOT_A_DIRECTORY", name.toString());
	}
    }

    public void close()
        throws NamingException {
    }

    public String composeName(String name, String prefix)
        throws NamingException {
	return ic.composeName(name, prefix);
    }

    public Name composeName(Name name, Name prefix)
        throws NamingException {
	return ic.composeName(name, prefix);
    }

    public Context createSubcontext(String name)
        throws NamingException {
	return createSubcontext(parse(name));
    }

    public Context createSubcontext(Name name)
        throws NamingException {
	Name t_name = transform(name);
	if (t_name.startsWith(wd_name))
	    return wd.createSubcontext(t_name.getSuffix(wd_name.size()));
	return ic.createSubcontext(t_name);
    }

    public void destroySubcontext(String name)
        throws NamingException {
	destroySubcontext(parse(name));
    }

    public void destroySubcontext(Name name)
        throws NamingException {
	Name t_name = transform(name);
	if (t_name.startsWith(wd_name))
	    wd.destroySubcontext(t_name.getSuffix(wd_name.size()));
	else ic.destroySubcontext(t_name);
    }

    protected void error(String message)
	throws ToolsException {
        throw new ToolsException(message);
    }

    protected void fail0(String key) 
	throws NamingException {
        String message = msg(key, null);
        throw new NamingException(message);
    }

    protected void fail1(String key, String info)
	throws NamingException {
        // A null detail is passed as the text "null", so the message arguments never hold null.
        Object[] args = {(info == null ? "null" : info)};
        String message = msg(key, args);
        throw new NamingException(message);
    }

    protected void fail2(String key, String info, String info2) 
	throws ToolsException {
	Object[] args = {
	    (info == null ? "null" : info), 
	    (info2 == null ? "null" : info2)
        };
        String message = msg(key, args);
        throw new ToolsException(message);
    }

    protected void fail3(String key, String info, String info2, String info3) 
	throws ToolsException  {
	Object[] args = {
	    (info == null ? "null" : info), 
	    (info2 == null ? "null" : info2),
	    (info3 == null ? "null" : info3)
        };
        String message = msg(key, args);
        throw new ToolsException(message);
    }

    private Object find(Name t_name) throws NamingException {
	if (t_name.startsWith(wd_name)) {
	    // Having wd_name as a prefix and the same length means t_name names wd itself, so no
	    // lookup is made.
	    if (t_name.size() == wd_name().size())
		return wd();
	    else return wd.lookup(t_name.getSuffix(wd_name.size()));
	} else return ic.lookup(t_name);
    }

    public Hashtable getEnvironment()
        throws NamingException {
	return environment;
    }

    public String getNameInNamespace()
        throws NamingException {
	return wd.getNameInNamespace();
    }

    public NameParser getNameParser(String name)
        throws NamingException {
	return PARSER;
    }

    public NameParser getNameParser(Name name)
        throws NamingException {
	return PARSER;
    }

    /**
     * Returns the user home directory. If none is defined
     * in the environment properties for the key "HOME", then
     * the root name is returned instead.
     */
    public Name home()
        throws NamingException {
	String home = environment.getProperty("HOME");
	if (home == null)
	    return rootName();
	return parse(home);
    }

    public Context ic() {
	return ic;
    }

    /**
     * Returns the last component of a compound name.
     */
    public Name last(Name name) {
	// An empty name gives index -1, which getSuffix rejects, so the name needs at least one
	// component.
	return name.getSuffix(name.size() - 1);
    }

    /**
     * Returns all components of a compound name except for the last
     * component. If the size of the name is 1, then an empty name
     * with zero components is returned.
     */
    public Name lead(Name name) {
	// An empty name gives index -1 here too, which getPrefix rejects.
	return name.getPrefix(name.size() - 1);
    }

    public NamingEnumeration list(String name)
        throws NamingException {
	return list(parse(name));
    }

    public NamingEnumeration list(Name name)
        throws NamingException {
	Name t_name = transform(name);
	if (t_name.startsWith(wd_name))
	    return wd.list(t_name.getSuffix(wd_name.size()));
	return ic.list(t_name);
    }

    public NamingEnumeration listBindings(String name)
        throws NamingException {
	return listBindings(parse(name));
    }

    public NamingEnumeration listBindings(Name name)
        throws NamingException {
	Name t_name = transform(name);
	if (t_name.startsWith(wd_name))
	    return wd.listBindings(t_name.getSuffix(wd_name.size()));
	return ic.listBindings(t_name);
    }

    public Object lookup(String name)
        throws NamingException {
	return lookup(parse(name));
    }

    public Object lookup(Name name)
        throws NamingException {
	Name t_name = transform(name);
	if (t_name.startsWith(wd_name))
	    return wd.lookup(t_name.getSuffix(wd_name.size()));
	return ic.lookup(t_name);
    }

    public Object lookupLink(String name)
        throws NamingException {
	return lookupLink(parse(name));
    }

    public Object lookupLink(Name name)
        throws NamingException {
	Name t_name = transform(name);
	if (t_name.startsWith(wd_name))
	    return wd.lookupLink(t_name.getSuffix(wd_name.size()));
	return ic.lookupLink(t_name);
    }

    /**
     * Returns the parent of a compound name. If the size of the
     * name is 1, then the current directory is returned. Otherwise,
     * the lead of the name is looked up, which must bind to an
     * instance of Context.
     */
    public Context lookupParent(Name name)
        throws NamingException {	
	// A single-component name has the current directory as its parent. A longer name has its lead
	// looked up, and a binding there that is not a Context fails the cast.
	if (name.size() == 1)
	    return wd;
	return (Context)this.lookup(lead(name));
    }

    protected String msg(String key)
	throws ToolsException {
        return msg(key, null);
    }

    String msg(String key, Object[] args)
	throws ToolsException {
	return ToolImpl.msg(key, args);
    }

    /**
     * Change name due to name operator <code>component</code>. If the given
     * name operator is the empty string, or a single dot ".", then
     * the original name is returned. If it is a two-dots operator,
     * then return the prefix of the name minus one component. Otherwise,
     * parse the operator and add it to the name.
     */
    protected Name operate(Name name, String component)
	throws NamingException {
	// Empty and "." components keep the name as it is.
	if (component.equals(""))
	    return name;
	if (component.equals("."))
	    return name;
	// The prefix never shrinks below one component. So [x, y, z] becomes [x, y], and [x] stays
	// [x].
	if (component.equals(".."))
	    return name.getPrefix(Math.max(1,name.size() - 1));
	// This branch adds to the passed name in place, while ".." returns a new prefix. transform
	// relies on handing in a copy.
	name.addAll(parse(component));
	return name;
    }

    public Name parse(String nameString) 
        throws NamingException {
	return PARSER.parse(nameString);
    }

    public void rebind(String name, Object obj)
        throws NamingException {
	rebind(parse(name), obj);
    }

    public void rebind(Name name, Object obj) 
        throws NamingException {
	Name t_name = transform(name);
	if (t_name.startsWith(wd_name))
	    wd.rebind(t_name.getSuffix(wd_name.size()), obj);
	else ic.rebind(t_name, obj);
    }

    public Object removeFromEnvironment(String key)
        throws NamingException {
	return environment.remove(key);
    }

    public void rename(String oldName, String newName)
        throws NamingException {
	rename(parse(oldName), parse(newName));
    }

    public void rename(Name oldName, Name newName)
        throws NamingException {
	Name t_name = transform(oldName);
	Name t_name2 = transform(newName);
	if (t_name.startsWith(wd_name) && t_name2.startsWith(wd_name))
	    wd.rename(t_name.getSuffix(wd_name.size()), t_name2.getSuffix(wd_name.size()));
	else ic.rename(t_name, t_name2);
    }

    /**
     * Returns the parsed name of the root of the namespace.
     */
    public Name rootName()
        throws NamingException {
	return parse("/");
    }

    /**
     * Transforms a name relative to the current working directory into
     * an absolute name.
     */
    public Name transform(Name source) throws NamingException {
    	return transform(wd_name, source);
    }
    
    /**
     * Resolves <code>dest</code> against <code>source</code>. A leading empty
     * component starts from the root, a leading "~" from the home directory.
     */
    public Name transform(Name source, Name dest) throws NamingException {
		Name p_name = dest;
		// An empty dest names source itself.
		if (dest.isEmpty())
		    return (Name)source.clone();
		if (p_name.get(0).equals("")) {
		    p_name = rootName();
		    // A lone root or "~" component resolves to that directory with nothing appended.
		    if (dest.size() == 1)
			return p_name;
		    dest = dest.getSuffix(1);
		} else if (p_name.get(0).equals("~")) {
		    p_name = home();
		    if (dest.size() == 1)
			return p_name;
		    dest = dest.getSuffix(1);
		} else {
		    p_name = source;
		}

		// The clone keeps operate from appending components to wd_name, the home name or the root
		// name.
		Name dir = (Name)p_name.clone();
		// Components apply left to right, so "..", "c" from [a, b] gives [a, c].
		for (int i = 0; i < dest.size(); i++) {
		    String component = dest.get(i);
		    dir = operate(dir, component);
		}
		return dir;
	
    }

    public void unbind(String name)
        throws NamingException {
	unbind(parse(name));
    }

    public void unbind(Name name)
        throws NamingException {
	Name t_name = transform(name);
	if (t_name.startsWith(wd_name))
	    wd.unbind(t_name.getSuffix(wd_name.size()));
	else ic.unbind(t_name);
    }

    public Context wd() {
	return wd;
    }

    public Name wd_name() {
	return wd_name;
    }

}
