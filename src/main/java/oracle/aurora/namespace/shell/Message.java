/*
 * Holds the shell's user-visible text as a resource bundle of key and string pairs. Each tool's
 * entries are keyed by its fully qualified class name plus .version, .usage, .help or
 * .description. The upper-case keys hold error and status texts, some with numbered {0}, {1}, {2}
 * slots for values the tools pass along. For example, Mkdir gives CANNOT_CREATE_DIRECTORY one
 * value through fail1, and Mv gives CANNOT_MOVE its from name, to name and exception message
 * through fail3.
 */
package oracle.aurora.namespace.shell;

import java.util.ListResourceBundle;

/**
 * As a ListResourceBundle, its key lookup is built from getContents. Every key must be a non-null
 * String and every value non-null, or loading throws NullPointerException, and a key listed twice
 * keeps only one value. Texts for another locale would go in a sibling class named Message plus a
 * locale suffix that supplies the same keys.
 */
public class Message extends ListResourceBundle {
    /**
     * Rows are {key, text} pairs, and the help texts describe switches that the tools' parseArgs
     * methods read, so the two must change together. Ls_old's parseArgs also accepts -dl and -Rl,
     * which its help does not list. Mkdir honours -path only as the first argument. Mv's help says
     * the new name must not be bound yet, which matches its use of bind, since JNDI bind does not
     * replace an existing binding.
     */
    static final Object[][] contents = {
	{"WELCOME_MESSAGE", "--Session Shell--\n--type \"help\" at the command line for help message"},
	{"oracle.aurora.namespace.shell.Shell.version", "1.0"},

	{"oracle.aurora.namespace.shell.Shell.usage", "Usage: sess_sh [-user username -password password] -service serviceURL [options]"},

	{"oracle.aurora.namespace.shell.Shell.help", "Session oriented shell for the Aurora/ORB\n" +
					  	     "Usage: sess_sh [-user username -password password] -service serviceURL [options]\n"+
					  	     "Options:\n" +
					  	     "    -h, -help                print out this message\n" +
					  	     "    -version                 print out version information\n" +
					  	     "    -describe                print out description\n" +
						     "    @<script>                execute the commands from the script file\n"+
					  	     "    -p, -properties < file>   set properties from the file\n" +
					  	     "    -user username           username\n" +
					  	     "    -password password       password\n" +
					  	     "    -role role               role\n" +
					  	     "    -service serviceURL      the sess_iiop of the Aurora/ORB service\n" +
						     "    -ssl                     Whether SSL is to be used or not\n" +
					  	     "    -iiop                    Use regular IIOP protocol"},

	{"SHELL_COMMAND_HELP", "Commands are of the format <command> [arg1, ar2...]\n" +
			       "Intrinsic Commands:\n"+
			       "    exit           exit the shell\n" +
			       "    help           prints this message\n" +
			    	"    version        print version inforamtion\n" +
			    	"    pwd            print working directory\n" +
			    	"    cd             change working directory\n" +
			    	"    ls             list directory\n" +
			    	"    ln             link name\n" +
			    	"    chmod          change read, write or execute permissions on an object\n"+
			    	"    chown          change an object's owner\n"+
			    	"    mkdir          create a directory\n" +
			    	"    mv             move an object or directory to another location\n" +
			    	"    rm             remove an object or directory\n" +
			    	"    bind           bind a reference into the namespace\n" +
			    	"    java           execute the \"main\" method on a java class\n" +
			    	"    source         read properties from a file\n" +
			    	"    setenv         set a property in the environment\n" +
			    	"    env            print the current environment\n"+
				"    @< file>        execute the commands in a script file\n"},




	{"oracle.aurora.namespace.shell.Shell.description", "A session oriented shell for Aurora\n"+
							"The directory is the name space of the Aurora session\n"+
							"Provides a shell for managing this namespace, as well\n" +
							"as publishing and republishing objects to the namespace\n" +
							"Published objects may be activated by their sess_iiop URL\n" +
							"using JNDI."},

	{"oracle.aurora.namespace.shell.Ls.version", "1.0"},

	{"oracle.aurora.namespace.shell.Ls.usage", "Usage: ls [options] [dir]"},

	{"oracle.aurora.namespace.shell.Ls.help", "List a directory in the session namespace\n"+
   						  "Usage: ls [dir]\n"+
						  "Options:\n"+
						  "    -l                     print out detailed information\n" +
						  "    -R                     recursively list subdirectories encountered\n" +
						  "    -dir                   If an argument is a directory, list only its name (not the contents), often used with -l to get the status of a directory (see -ld)\n" +
						  "    -ld                    print detailed information of name\n" +
						  "    -lR                    list recursively the detailed information of the subdirectories encountered\n"+
						  "    -h, -help              print out this message\n" +
						  "    -version               print out version information\n" +
						  "    -d,-describe           print out description\n"},

	{"oracle.aurora.namespace.shell.Ls.description", "List a directory in the name space of the session\n"},

	{"oracle.aurora.namespace.shell.Mkdir.version", "1.0"},

	{"oracle.aurora.namespace.shell.Mkdir.usage", "Usage: mkdir [options] [dir]"},

	{"oracle.aurora.namespace.shell.Mkdir.help", "Make a directory in the session namespace\n"+
						"Usage: mkdir [dir]\n" +
						"       Creates 'dir' if it's parent-directory exists\n" +
						"Options:\n" +
						"    -h, -help                print out this message\n" +
						"    -path                    Make all the subdirectories\n"},

	{"oracle.aurora.namespace.shell.Mkdir.description", "Make a directory in the name space of the session\n"},

	{"oracle.aurora.namespace.shell.BindReference.version", "1.0"},

	{"oracle.aurora.namespace.shell.BindReference.usage", "Usage: bind <name> [-context] [-rebind] -c <classname> -f <factory> (-l <URL>]"+
							      " [<-binary | -string> <type name> <content>)*"},

	{"oracle.aurora.namespace.shell.BindReference.help", "Bind a reference in the session namespace\n" +
							 "Usage: bind [-context] [-rebind] name -c <classname> -f <factory> [-l <URL>] (<-binary | -string> <type name> <content>)*\n"+
							 "Options:\n"+
							 "    <name>                   The name of the reference to bind\n" +
							 "    -context                 Bind this reference as a reference to a javax.naming.Context\n" +
							 "                             which can participate in namespace federation\n" +
							 "    -rebind                  Force binding if name already bound\n" +
							 "    -c, -class <classname>   The fully qualified classname of the reference\n" +
							 "    -f, -factory <factory>   The fully qualified classname of the factory\n" +
							 "    -l, -location <URL>      The URL of the factory location\n" +
							 "    -binary <type name> <content>\n" +
							 "                             A binary reference address data element\n" +
							 "    -string <type name> <content>\n" +
							 "                             A string reference address data element\n" +
							 "    -h, -help                print out this message\n" +
							 "    -version                 print out version information\n" +
							 "    -describe                print out description\n"+
							 "\nOptions from command line: \n" +
						  	 "    -user username           username\n" +
						  	 "    -password password       password\n" +
						  	 "    -role role               role\n" +
						  	 "    -service serviceURL      the sess_iiop of the Aurora/ORB service\n"},
	{"oracle.aurora.namespace.shell.BindReference.description", "Bind a reference in the name space of the session\n"},

	{"oracle.aurora.namespace.shell.Rm.version", "1.0"},

	{"oracle.aurora.namespace.shell.Rm.usage", "Usage: rm [-r] name  [options]"},

	{"oracle.aurora.namespace.shell.Rm.help", "Remove a named directory or published object\n" +
						  "Usage: rm [-r] name\n" +
						  "Options:\n" +
						  "    -r, -recurse             recursively delete the named directory\n" +
						  "    -h, -help                print out this message\n" +
						  "    -version                 print out version information\n" +
						  "    -describe                print out description\n"},

	{"oracle.aurora.namespace.shell.Rm.description", "Remove a named directory or published object"},

	{"oracle.aurora.namespace.shell.Ln.version", "1.0"},

	{"oracle.aurora.namespace.shell.Ln.usage", "Usage: ln from [to]"},

	{"oracle.aurora.namespace.shell.Ln.help", "Link from one location in the namespace to another\n" +
						  "Usage: ln from [to]\n" +
						  "Arguments:\n" +
						  "    from            link name\n" +
						  "    to              The optional link name destination.  If omitted,\n" +
						  "                    the link is named in the working directory, using the\n" +
						  "                    the last name of the from name."},

	{"oracle.aurora.namespace.shell.Ln.description", "Link a name to another location in the namespace"},

	{"oracle.aurora.namespace.shell.Java.version", "1.0"},

	{"oracle.aurora.namespace.shell.Java.usage", "Usage: java class [-schema schema] [arg1 arg2 ...] [options]"},

	{"oracle.aurora.namespace.shell.Java.help", "Run the \"main\" static method on a java class\n"+
						"Usage: java class [-schema schema] [arg1 arg2 ...] [options]\n"+

						"Options:\n"+
						"    -schema schema           supply the schema in which the class is resolved\n"+
						"    -h, -help                print out this message\n"+
						"    -version                 print out version information\n"+
						"    -describe                print out description\n"},

	{"oracle.aurora.namespace.shell.Java.description",
	                                         "Execute the main(String[] args) static method of a java class in the session.\n" +

						 "This command functions just like the \"java\" program of the jdk, executing\n" +
						 "the static method main of a named class in the session.  The optional arguments\n" +
						 "are passed as strings to the main method."},
	{"oracle.aurora.namespace.shell.Chmod.version", "1.0"},

	{"oracle.aurora.namespace.shell.Chmod.usage", "Usage: chmod [options] <+/-rwe> schema,schema,... name"},

	{"oracle.aurora.namespace.shell.Chmod.help", "Change read, write or execute rights on an object\n" +
						     "Usage: chmod [options] <+/-rwe> schema,schema,... name\n" +
						     "Options:\n" +
						     "    +/-rwe schema,schema,... add or subtract schemas from read, write or execute rights\n"+
						     "    -h, -help                print out this message\n" +
						     "    -version                 print out version information\n" +
						     "    -describe                print out description\n"},

	{"oracle.aurora.namespace.shell.Chmod.description", "Change an object's permissions"},

	{"oracle.aurora.namespace.shell.Chown.version", "1.0"},

	{"oracle.aurora.namespace.shell.Chown.usage", "Usage: chown [options] schema name"},

	{"oracle.aurora.namespace.shell.Chown.help", "Change an object's owner\n" +
						     "Usage: chown [options] schema name\n" +
						     "Options:\n" +
						     "    -h, -help                print out this message\n" +
						     "    -version                 print out version information\n" +
						     "    -describe                print out description\n"},

	{"oracle.aurora.namespace.shell.Chown.description", "Change an object's owner"},

	{"oracle.aurora.namespace.shell.Mv.version", "1.0"},

	{"oracle.aurora.namespace.shell.Mv.usage", "Usage: mv from to"},

	{"oracle.aurora.namespace.shell.Mv.help", "Move an object or directory to another location in the namespace\n" +
						  "Usage: mv from to\n" +
						  "Arguments:\n" +
						  "    from            the name to move; a link is moved, not followed\n" +
						  "    to              the new name, which must not be bound yet\n" +
						  "Options:\n" +
						  "    -h, -help                print out this message\n" +
						  "    -v, -version             print out version information\n" +
						  "    -d, -description         print out description\n"},

	{"oracle.aurora.namespace.shell.Mv.description", "Move an object or directory to another location in the namespace"},

	{"oracle.aurora.namespace.shell.Ls_old.version", "1.0"},

	{"oracle.aurora.namespace.shell.Ls_old.usage", "Usage: ls_old [options] [dir ...]"},

	{"oracle.aurora.namespace.shell.Ls_old.help", "List directories in the session namespace\n" +
						      "Usage: ls_old [options] [dir ...]\n" +
						      "Options:\n" +
						      "    -l                       print out detailed information\n" +
						      "    -R                       recursively list subdirectories encountered\n" +
						      "    -dir                     list only the name of a directory, not its contents\n" +
						      "    -ld                      print detailed information of the directory itself\n" +
						      "    -lR                      list recursively the detailed information of the subdirectories\n" +
						      "    -h, -help                print out this message\n" +
						      "    -v, -version             print out version information\n" +
						      "    -d, -description         print out description\n"},

	{"oracle.aurora.namespace.shell.Ls_old.description", "List directories in the name space of the session\n"},

	{"NOT_A_DIRECTORY", "{0} is not a directory"},
	{"CANNOT_CREATE_OBJECT", "Cannot create object: {0}"},
	{"NO_PERMISSION_TO_CREATE_OBJECT", "You do not have permission to create the object {0}"},
	{"NO_PERMISSION_TO_REPUBLISH_OBJECT", "You do not have permission to republish the object {0}"},
	{"CANNOT_CREATE_DIRECTORY", "Cannot create directory: {0}"},
	{"CANNOT_MAKEDIR", "Cannot make the parent directory: {0}"},
	{"INVALD_NAME", "{0} is an invalid name"},
	{"INVALID_DIRECTORY", "{0} is not a directory"},
	{"NAMING_EXCEPTION", "{0} : {1}"},
	{"CANNOT_REMOVE_CURRENT_DIRECTORY", "cannot remove the current directory"},
	{"CANNOT_REMOVE", "cannot remove {0} : {1}"},
	{"CANNOT_CHOWN", "cannot chown {0} : {1}"},
	{"MUST_USE_RECURSE", "use \"-r\" to remove directory \"{0}\""},
	{"MISSING_USERNAME", "Username is not supplied"},
	{"MISSING_PASSWORD", "Password is not supplied"},
	{"SETENV_USAGE", "Usage: setenv key value"},
	{"DR_MEMORY", "Direct readout. Dr. Memory"},
	{"CANNOT_MOVE", "Cannot move {0} to {1} : {2}"},
	{"CANNOT_LINK", "Cannot link {0} to {1} : {2}"},
	{"EXECUTIONER_ERROR", "error in invocation {0} : {1}"},
	{"EXECUTIONER_NOT_FOUND", "remote java execution server not found : {0}"},
	{"CANNOT_CONNECT", "Cannot connect to service: {0}"},
	{"INVALID_NAME", "Cannot resolve name: {0} : {1}"},
	{"NOT_AN_EXECUTABLE_OBJECT", "object is not executable: {0}"},
	{"NOT_FOUND", "not found: {0}"},
	{"INVALID_SERVICE_URL", "The service URL is invalid: {0}"},
	{"MISSING_GRANT_SCHEMAS", "Missing the schemas to grant to"},
	{"MISSING_SCHEMA", "Missing the schema"},
	{"NO_PERMISSION", "No Permission : {0}"},
	{"DEPLOYEJB_NOT_FOUND", "Cannot locate EJB deployment server: {0}"},
	{"LOADJAVA_NOT_FOUND", "Cannot locate the LoadJava server: {0}"},
	{"INVALID_USERNAME_PASSWORD", "Cannot login to session.  Invalid username/password."},
	{"CLASS_NOT_FOUND", "Cannot find class: {0}"}
  };

    /**
     * ListResourceBundle reads this to build its lookup. It returns the static array itself, not a
     * copy, so a caller writing into it changes the shared table.
     */
    public Object [][] getContents() {
	return contents;
    }
}
