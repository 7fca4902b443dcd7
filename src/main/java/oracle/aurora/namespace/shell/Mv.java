/*
 * Moves a namespace binding: parseArgs takes exactly two names, and invoke binds the first name's
 * object under the second, then unbinds the first.
 */
package oracle.aurora.namespace.shell;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;

public class Mv extends ToolImpl {
    public Name from;
    public Name to;

    // Bind the object under the new name, then unbind the old name
    public void invoke() throws NamingException {
	Context fromDir = wd.lookupParent(from);

	try {
	    // lookupLink keeps a link as a link; if bind fails, unbind is skipped and the old name
	    // stays.
	    Object o = fromDir.lookupLink(wd.last(from));
	    wd.lookupParent(to).bind(wd.last(to), o);
	    fromDir.unbind(wd.last(from));
	} catch ( NamingException ne) {
	    fail3("CANNOT_MOVE", from.toString(), to.toString(), ne.getMessage());
	}
    }

    protected void parseArgs(String[] argv) throws NamingException {
	if (argv.length != 2) error(usage());

	from = wd.parse(argv[0]);
	to = wd.parse(argv[1]);
    }
}
