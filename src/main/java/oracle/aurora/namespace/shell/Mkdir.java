/*
 * Creates directories, as subcontexts, in the session namespace. parseArgs or a constructor fills
 * dirName and createPath; invoke then resolves each name against the working directory, checks its
 * parent and has the parent create the last component. With createPath, a missing parent is made
 * first by ensureParent, which climbs the path recursively; creation failures are reported through
 * fail1 with CANNOT_CREATE_DIRECTORY.
 */
package oracle.aurora.namespace.shell;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

public class Mkdir extends ToolImpl {
    public Name [] dirName;
    public boolean createPath=false;

    public Mkdir() {
    }

    public Mkdir(String name, boolean createpath) throws NamingException {
	this.createPath = createpath;
	this.dirName = new Name[1];
	dirName[0] = PARSER.parse(name);
    }

    public Mkdir(Name name, boolean createpath) throws NamingException {
	this.createPath = createpath;
	this.dirName = new Name[1];
	dirName[0] = name;
    }

    public Mkdir(Name [] name, boolean createpath) throws NamingException {
	this.createPath = createpath;
	this.dirName = name;
    }


    /**
     * Creates parentDir itself, first recursing into its own parent when that lookup throws
     * NameNotFoundException; other lookup errors propagate. For a/b/c with only a present, invoke
     * cannot find a/b, this finds a and creates b in it, and invoke then creates c.
     */
    protected void ensureParent(Name parentDir) throws NamingException {
	if (createPath) {
	    Name parentparent = wd.lead(parentDir);
	    if ( !parentparent.isEmpty()) {
		try {
		    wd.lookup(parentparent);
		} catch (NameNotFoundException nnfe) {
		    ensureParent(parentparent);
		}
	    }

	    try {
		Name child = wd.last(parentDir);
		((Context)wd.lookup(parentparent)).createSubcontext(child);
	    } catch (NamingException ne) {
		fail1("CANNOT_CREATE_DIRECTORY", ne.getMessage());
	    }
	}
    }


    // A directory is a context object
    public void invoke() throws NamingException {
	for (int i=0; i< dirName.length;i++) {
	    Name transform = wd.transform(dirName[i]);
	    Name parentDir = wd.lead(transform);
	    if ( !parentDir.isEmpty()) {
		if (parentDir.toString().equals("/")) {
		    // the root needs no lookup
		} else {
		    try {
			wd.lookup(parentDir);
		    } catch (NamingException e) {
			if (createPath) {
			    ensureParent(parentDir);
			} else {
			    fail1("CANNOT_CREATE_DIRECTORY", e.getMessage());
			}
		    }
		}
	    }

	    // do the real work of creating a directory
	    try {
		wd.lookupParent(transform).createSubcontext(wd.last(transform));
	    } catch (NamingException e) {
		fail1("CANNOT_CREATE_DIRECTORY", e.getMessage());
	    }
	}
    }

    protected void parseArgs(String[] argv) throws NamingException {
	if ( argv.length == 0) error(usage());

	// -path counts only as the first argument; '-path' on its own leaves dirName empty, and invoke
	// then creates nothing.
	if ( argv[0].equals("-path")) {
	    createPath = true;
	    dirName = new Name[argv.length - 1];
	    for (int i=0; i < argv.length -1; i++) {
		dirName[i] = wd.parse(argv[i+1]);
	    }
	} else {
	    dirName = new Name[argv.length];
	    for (int i=0; i < argv.length; i++) {
		// A name is kept when this probe lookup throws a NamingException; a bound non-Context
		// gives the usage error.
		try {
		    Name transform = wd.transform(wd.parse(argv[i]));
		    Name parentName = wd.last(wd.lead(transform));
		    Context parentCtx = wd.lookupParent(transform);
		    Object obj = parentCtx.lookup(parentName);
		    if (obj instanceof Context) {
			dirName[i] = wd.parse(argv[i]);
		    } else {
			error(usage());
		    }
		} catch ( ToolsException te) {
		    fail1("INVALID_DIRECTORY", te.getMessage());
		} catch ( NamingException ne ) {
		    dirName[i] = wd.parse(argv[i]);
		}
	    }
	}
    }
}
