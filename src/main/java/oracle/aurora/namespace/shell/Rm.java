/*
 * Removes one or more names from the naming tree, relative to the working directory. A
 * directory-like context is unbound only when recursion is requested. The constructors or
 * parseArgs fill the name array and the recurse flag, and invoke then walks that array in order.
 */
package oracle.aurora.namespace.shell;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;

public class Rm extends ToolImpl {
   /**
    * Set only by parseArgs when the first argument is exactly "-r"; the constructors leave it
    * false.
    */
   public boolean recurse = false;
   public Name[]	    name;

   public Rm() {
   }

   public Rm(String theName) throws NamingException {
      name = new Name[1];
      name[0] = PARSER.parse(theName);
   }
   public Rm(Name theName) throws ToolsException {
      name = new Name[1];
      name[0] = theName;
   }
   public Rm(String[] theName) throws NamingException{
      name = new Name[theName.length];
      for (int i = 0; i < theName.length; i++) {
	 name[i] = PARSER.parse(theName[i]);
      }
   }
   public Rm(Name[] theName) throws ToolsException{
      name = theName;
   }

   public void invoke() throws ToolsException {
      for(int i = 0; i < name.length; i++) {
	 try {
	    // Each name is split into its parent context and last component, so the unbind acts on the
	    // entry itself inside its parent.
	    Context dir = wd.lookupParent(name[i]);
	    Object o = dir.lookupLink(wd.last(name[i]));
	    // lookupLink examines the entry without following a terminal link. A context found without
	    // recursion makes fail1 throw, so the unbind below is skipped.
	    if (o instanceof Context && !recurse) {
	       fail1("MUST_USE_RECURSE", wd.last(name[i]).toString());
	    }
	    dir.unbind(wd.last(name[i]));
	 } catch (NamingException e) {
	    fail2("CANNOT_REMOVE", name[i].toString(), e.getMessage());
	 }
      }
   }

   protected void parseArgs(String[] argv) throws NamingException {
      if(argv.length == 0)
	 error(usage());

      // Only the first argument is checked for "-r". For example, "-r a b" gives recurse true and
      // names a and b, while "a -r" treats "-r" as a name.
      if(argv.length < 1 || argv[0].equals("-r") != true) {
	 recurse = false;
	 name = new Name[argv.length];
	 for(int i = 0; i < argv.length; i++) {
	    name[i] = wd.parse(argv[i]);
	    // Any name whose first component is "." aborts the whole command before anything is
	    // removed.
	    if(name[i].get(0).equals("."))
	       fail0("CANNOT_REMOVE_CURRENT_DIRECTORY");
	 }
      } else {
	 recurse = true;
	 name = new Name[argv.length-1];
	 for(int i = 0; i < argv.length-1; i++) {
	    name[i] = wd.parse(argv[i+1]);
	    if(name[i].get(0).equals("."))
	       fail0("CANNOT_REMOVE_CURRENT_DIRECTORY");
	 }
      }
   }
}
