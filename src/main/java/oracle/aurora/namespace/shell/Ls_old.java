/*
 * Lists the session namespace in the manner of Unix ls. parseArgs turns the arguments into
 * switches and the dir names, and must run before invoke. invoke then passes each name, or the
 * working directory when none is given, to printRecursively, which sends plain objects to
 * printObject, directories to be shown as names to printContext, and other directories into a
 * listing of their entries. The short form wraps rows using the shared columnFilled count. The
 * detailed form goes through printDetails, printColumn and printTime, which all align to the
 * offset table, and prints one header per instance.
 */
package oracle.aurora.namespace.shell;

import java.sql.Timestamp;
import java.util.Date;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.Reference;

import com.sun.server.realm.User;

import oracle.aurora.namespace.SessionBasedContext;
import oracle.aurora.namespace.SessionBasedReference;

public class Ls_old extends ToolImpl {
    /**
     * Names to list, set by parseArgs; null means the working directory, which invoke lists once
     * before returning.
     */
    public Name [] dir = null;
    public boolean detailed=false;
    public boolean listDirOnly=false;
    public boolean recursively=false;

    public boolean headerPrinted = false;
    /**
     * End column of each detailed field: Read, Write, Exec, Owner, Date Time, Name, Schema and
     * Class; a field starts one past the previous end, so Write starts at 10, and Helper follows
     * 79.
     */
    public int [] offset = {9,18,27,36,49,59,69,79};
    /**
     * Characters printed on the current row of the short listing; printContext and printObject add
     * each entry's width and restart at 80.
     */
    public int columnFilled = 0;

    /**
     * A null name resolves to the working directory; any other name must be bound to a Context or
     * the cast throws.
     */
    private Context dir(Name name) throws NamingException {
	if ( name == null) {
	    return wd.wd();
	} else {
	    return (Context)wd.lookup(name);
	}
    }

    public void invoke() throws NamingException {
	// The dir == null test lets the body run once for the working directory, and the return at its
	// end stops the loop after that pass.
	for (int i=0; dir == null || i < dir.length; i++) {
	    columnFilled = 0;
	    String str = null;

	    // parse args could return a null dir,
	    // hence print working directory
	    if (dir != null) {
		str = dir[i].toString();
		// Each name is looked up with lookupLink and passed on with its own spelling, which
		// printRecursively parses again when it lists the directory.
		printRecursively(str, wd.lookupLink(dir[i]), listDirOnly, recursively);
	    } else {
		printRecursively(str, dir(null), listDirOnly, recursively);
	    }
	    if (dir == null) return;
	}
	// Ends the last row of names printed by printContext in -dir mode; not reached when the
	// working directory was listed, because invoke has already returned.
	if (listDirOnly && !detailed && columnFilled != 80)
	    System.out.println();
    }

    /**
     * The first pass counts flag arguments and sets the switches, and the second stores every
     * other argument as a Name, so flags may appear anywhere; an argument that is not one of the
     * seven flags, even one starting with '-', is taken as a name.
     */
    protected void parseArgs(String[] argv) throws NamingException {
	int flags=0;
	int objCount = 0;

	for (int i = 0; i < argv.length; i++ ) {
	    if (argv[i].equals("-dir")) {
		listDirOnly = true;
		flags++;
	    }
	    if (argv[i].equals("-l")) {
		detailed = true;
		flags++;
	    }
	    if (argv[i].equals("-ld") || argv[i].equals("-dl")) {
		listDirOnly = true;
		detailed = true;
		flags++;
	    }
	    if (argv[i].equals("-R")) {
		recursively = true;
		flags++;
	    }
	    if (argv[i].equals("-lR") || argv[i].equals("-Rl")) {
		detailed = true;
		recursively = true;
		flags++;
	    }
	}

	// Only flags were given, so dir stays null and the working directory is listed.
	if (argv.length == flags)
	    return; // no objects, quit
	dir = new Name[argv.length - flags];

	objCount = 0;
	for (int i = 0; i < argv.length && objCount < argv.length - flags; i++) {
	    if (!(argv[i].equals("-l") || argv[i].equals("-R") ||
		  argv[i].equals("-lR") || argv[i].equals("-dir") ||
		  argv[i].equals("-ld") || argv[i].equals("-dl") || argv[i].equals("-Rl"))) {
		// An argument starting with a space, or ".", stands for the working directory: it is
		// counted like a flag, and dir is reallocated one shorter, keeping the names already
		// stored, or left null when no names remain.
		if (argv[i].startsWith(" ") || argv[i].equals(".")) {
		    Name[] stored = dir;
		    dir = null;
		    flags++;
		    if ( argv.length > flags) {
			dir = new Name[argv.length - flags];
			System.arraycopy(stored, 0, dir, 0, objCount);
		    }
		}
		else {
		    dir[objCount] = wd.parse(argv[i]);
		    objCount++;
		}
	    }
	}

	if (argv.length != objCount + flags) {
	    error(usage());
	}
    }

    private void print(Binding b) {
        System.out.println(b.getName());
    }

    /**
     * In the short listing a directory shows as its name plus '/': 'abc' prints 'abc/    ' and
     * adds 8 to columnFilled (7 with -dir, which pads with three spaces), and the row breaks at 80
     * or more.
     */
    protected void printContext(String name, Object obj) throws ToolsException {
	Context ctx = (Context)obj;
	if (!detailed) {
	    if (listDirOnly) {
		if ( name != null) {
		    System.out.print(name + "/   ");
		    columnFilled += name.length()+4;
		    if (columnFilled >= 80) {
			columnFilled = 0;
			System.out.println();
		    }
		} else {
		    // A null name reaches here only when the working directory itself is listed with -dir.
		    System.out.println("./");
		}
	    } else {
		System.out.print(name + "/    ");
		columnFilled += name.length()+5;
		if (columnFilled >= 80) {
		    columnFilled = 0;
		    System.out.println();
		}
	    }
	    return;
	}
	// Detailed mode shows the working directory as '.'.
	printDetails(name == null ? "." : name, obj);
    }

    /**
     * One detailed line under the header (printed before the first line): the read, write and
     * execute rights, owner, creation time and name of a context or reference, and for a
     * reference the schema its classes resolve in (its owner's, the dereference runs as the
     * owner), its class and its factory. Any other object shows its name only.
     */
    private void printDetails(String name, Object obj) throws ToolsException {
	// headerPrinted is never reset, so one header serves the whole run, even across the
	// directories of -lR.
	if (!headerPrinted) {
	    printHeader(obj);
	    headerPrinted = true;
	}
	try {
	    User[][] rights;
	    User owner;
	    Date created;
	    if (obj instanceof SessionBasedContext) {
		SessionBasedContext c = (SessionBasedContext)obj;
		rights = new User[][] {c.getReadRights(), c.getWriteRights(), c.getExecuteRights()};
		owner = c.getOwner();
		created = c.getCreationTS();
	    } else if (obj instanceof SessionBasedReference) {
		SessionBasedReference r = (SessionBasedReference)obj;
		rights = new User[][] {r.getReadRights(), r.getWriteRights(), r.getExecuteRights()};
		owner = r.getOwner();
		created = r.getCreationTS();
	    } else {
		System.out.println(name);
		return;
	    }
	    int column = 1;
	    System.out.print(" ");
	    for (int i = 0; i < 3; i++) {
		String names = "";
		// Joins the user names with commas, so read rights for users A and B print 'A,B'; an empty
		// array prints nothing but still gets padded.
		for (int j = 0; j < rights[i].length; j++) {
		    names += (j == 0 ? "" : ",") + rights[i][j].getName();
		}
		column = printColumn(column, names, offset[i] + 1);
	    }
	    // The column reached after the owner is dropped: printTime pads on the assumption that the
	    // date starts at offset[3]+1.
	    printColumn(column, owner.getName(), offset[3] + 1);
	    printTime(new Timestamp(created.getTime()));
	    // A reference line resumes at offset[4]+1, column 50, with the name, then shows the owner
	    // under Schema and the class under Class, and leaves the factory to print last under
	    // Helper; String.valueOf prints a missing factory as 'null'.
	    if (obj instanceof SessionBasedReference) {
		Reference r = (Reference)obj;
		column = printColumn(offset[4] + 1, name, offset[5] + 1);
		column = printColumn(column, owner.getName(), offset[6] + 1);
		printColumn(column, r.getClassName(), offset[7] + 1);
		name = String.valueOf(r.getFactoryClassName());
	    }
	    // For a context this is its name in the Name column right after the date; for a reference
	    // it is the factory class.
	    System.out.println(name);
	} catch (NamingException e) {
	    throw new ToolsException("ls: "+e.getMessage());
	}
    }

    /** Prints text padded with spaces (at least one) up to column end; gives the column reached. */
    private int printColumn(int column, String text, int end) {
	System.out.print(text);
	column += text.length();
	// The do-while always pads at least one space: from column 1, 'SCOTT' with end 10 reaches 6
	// and pads four spaces to 10, while a 12-character name ends at 14 and pushes the later fields
	// right.
	do {
	    System.out.print(" ");
	    column++;
	} while (column < end);
	return column;
    }


    private void printHeader(Object obj) {

        // Each heading is padded so that the next starts at its offset plus one: ' Read' is 5
        // characters and the loop from 5 to 9 adds 5 spaces, putting 'Write' at column 10, the
        // same ends printColumn pads to.
        System.out.print(" Read");
        for (int i=5;i <= offset[0]; i++) {
            System.out.print(" ");
        }
        System.out.print("Write");
        for (int i=offset[0]+5;i < offset[1]; i++) {
            System.out.print(" ");
        }
        System.out.print("Exec");
        for (int i=offset[1]+4;i < offset[2]; i++) {
            System.out.print(" ");
        }
        System.out.print("Owner");
        for (int i=offset[2]+5;i< offset[3]; i++) {
            System.out.print(" ");
        }
        System.out.print("Date Time");
        for (int i=offset[3]+9;i < offset[4]; i++) {
            System.out.print(" ");
        }
        System.out.print("Name");
        for (int i=offset[4]+4;i < offset[5]; i++) {
            System.out.print(" ");
        }
        System.out.print("Schema");
        for (int i=offset[5]+6;i < offset[6]; i++) {
            System.out.print(" ");
        }
        System.out.print("Class");
        for (int i=offset[6]+5;i < offset[7]; i++) {
            System.out.print(" ");
        }
        System.out.println("Helper");
    }


    /**
     * Takes the two-digit month cut from a Timestamp string and prints its three-letter name and a
     * space, keeping the date field a fixed width.
     */
    private void printMonth(String s) {
        if (s.equals("01")) {
	    System.out.print("Jan ");
        }
        else if (s.equals("02")) {
	    System.out.print("Feb ");
        }
        else if (s.equals("03")) {
	    System.out.print("Mar ");
        }
        else if (s.equals("04")) {
	    System.out.print("Apr ");
        }
        else if (s.equals("05")) {
	    System.out.print("May ");
        }
        else if (s.equals("06")) {
	    System.out.print("Jun ");
        }
        else if (s.equals("07")) {
	    System.out.print("Jul ");
        }
        else if (s.equals("08")) {
	    System.out.print("Aug ");
        }
        else if (s.equals("09")) {
	    System.out.print("Sep ");
        }
        else if (s.equals("10")) {
	    System.out.print("Oct ");
        }
        else if (s.equals("11")) {
	    System.out.print("Nov ");
        }
        else if (s.equals("12")) {
	    System.out.print("Dec ");
        }
        else {
	    System.out.print("NOT possible ");
        }
    }

    protected void printObject(String name, Object obj) throws ToolsException {
	// With -dir a non-directory gets only this message, not its name.
	if (listDirOnly) {
	    System.out.println("Not a directory");
	    return;
	}
	if (!detailed) {
	    System.out.print(name + "    ");
	    // Adds the name plus four spaces to the row width; the count restarts at 80, but no line
	    // break is printed here.
	    columnFilled += name.length()+4;
	    if (columnFilled >= 80) {
		columnFilled = 0;
	    }
	    return;
	}
	printDetails(name, obj);
    }

    /**
     * Entries of a listed directory are passed back with asObject true, so subdirectories are
     * shown as names rather than opened.
     */
    protected void printRecursively(String str, Object obj, boolean asObject, boolean recurse) throws ToolsException {
	if (! (obj instanceof Context)  ) {
	    printObject(str, obj);
	} else {
	    Context c = (Context)obj;
	    if (asObject) {
		printContext(str, obj);
	    } else {
		try {
		    Context curDir=null;

		    // The directory to list is resolved again from str against the working directory (null
		    // meaning the working directory itself) rather than taken from obj.
		    if ( str == null) {
			curDir = dir(null);
		    } else {
			Name name = wd.parse(str);
			curDir = dir(name);
		    }
		    NamingEnumeration list = curDir.list("");
		    if (!recurse) {
			while (list.hasMore()) {
			    NameClassPair b =(NameClassPair)list.next();
			    Object o = curDir.lookupLink(b.getName());
			    printRecursively(b.getName(), o, true, false);
			}
			// Ends a partly filled row of the short listing.
			if (!detailed && columnFilled >0) System.out.println();
		    } else {
			if (str == null )
			    System.out.println(".: ");
			else {
			    System.out.println(str + ":");
			}
			// Recursive mode first lists this directory flat through a second call, which opens
			// its own enumeration. It then walks list for subdirectories and builds paths such as
			// 'a/b' or './b', which the nested call parses again.
			printRecursively(str, c, false, false);
			columnFilled=0;
			while (list.hasMore()) {
			    NameClassPair b = (NameClassPair)list.next();
			    Object o = curDir.lookupLink(b.getName());
			    if (o instanceof Context) {
				if (str == null)
				    printRecursively("./"+b.getName(), o, false, true);
				else
				    printRecursively(str+"/"+b.getName(), o, false, true);
			    }
			}
		    }
		} catch ( NamingException e) {
		    throw new ToolsException("ls: "+e.getMessage());
		}
	    }
	}
    }

    private void printTime(Timestamp ts) {
        // Timestamp.toString() gives yyyy-mm-dd hh:mm:ss.fffffffff, so characters 5 to 7 are the
        // month, 8 to 10 the day, 11 to 16 hours and minutes, and 0 to 4 the year.
        printMonth(ts.toString().substring(5,7));

        System.out.print(ts.toString().substring(8,10)+" ");

        Date curUtilDate = new Date();
        // The current year is taken from the tail of Date.toString(). An entry from this year
        // shows hh:mm, an older one a space and its year; both are five characters, so with 'Mmm
        // dd ' the field is 12 wide.
        String curYear = curUtilDate.toString().substring(24);

        if (curYear.equals(ts.toString().substring(0,4))) {

	    System.out.print(ts.toString().substring(11,16));
        }
        else {
	    System.out.print(" "+ ts.toString().substring(0,4));
        }

        // From offset[3]+12 to offset[4] this prints one space, bringing the next field to column
        // 50, which is where the reference branch resumes at offset[4]+1.
        for (int i=offset[3]+12; i< offset[4];i++) {
	    System.out.print(" ");
        }
    }
}
