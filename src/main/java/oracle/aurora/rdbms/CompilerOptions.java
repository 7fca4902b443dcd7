/*
 * Looks up compiler options by name in a dictionary of known options, and reads, sets or resets
 * their values in a database option table keyed by a QName built from the schema name. Each public
 * call normalizes the name, resolves the option through getOption, then delegates to the table
 * from getTable. The dictionary, the table and the connection are static and shared, and the first
 * two are created lazily on first use. main runs one get, set or reset from its arguments and then
 * commits.
 */
package oracle.aurora.rdbms;

import java.sql.SQLException;
import java.util.Dictionary;

import oracle.aurora.compiler.CompilerConnection;
import oracle.aurora.compiler.Db;
import oracle.aurora.compiler.JdbcOptionTable;
import oracle.aurora.compiler.Option;
import oracle.aurora.compiler.OptionTable;
import oracle.aurora.compiler.QName;
import oracle.aurora.jdkcompiler.KnownOptions;

/**
 * Reads, sets and resets the compiler options stored in the database
 * for a given name.
 *
 * When run from main, a ~ argument stands for an empty string.
 */

public class CompilerOptions
{

    /**
     * Created by the first getTable call with that call's schema name, then reused by every later
     * call whatever name it passes.
     */
    private static OptionTable table;
    private static Dictionary dict;
    /**
     * main replaces this connection before any table exists, so the table is built on the
     * replacement.
     */
    private static CompilerConnection compilerConnection = new CompilerConnection();

    public static String get(String SchemaName, String name) throws SQLException {
	SchemaName = normalize(SchemaName);
	return getTable(SchemaName).get(new QName(SchemaName), getOption(name));
    }

    private static Option getOption(String name) throws SQLException {
	if (dict == null) {
	    dict = new KnownOptions();
	}

	if (name == null) {
	    throw new SQLException("null option name is invalid argument");
	}

	// An unknown name comes back null from the dictionary and is turned into an SQLException
	// below.
	Option retOption = (Option) dict.get(name);

	if (retOption == null) {
	    throw new SQLException(name + " is not a known compiler option");
	}

	return retOption;
    }

    private static OptionTable getTable(String SchemaName) throws SQLException {
	SchemaName = normalize(SchemaName);
	if (table == null) {
	    table = new JdbcOptionTable(compilerConnection.getConnection(), SchemaName);
	}
	return table;
    }

    public static void main(String[] argv) {
	// example use

	String url = "jdbc:oracle:thin:internal/oracle@localhost:1521:orcl";
	compilerConnection = new CompilerConnection(url);
	for (int x = 0; x < argv.length; x++) {
	    // An argument of exactly "~" becomes an empty string, so "get ~ opt" calls get("", "opt").
	    if (argv[x].equals("~")) {
		argv[x] = "";
	    }
	    System.out.print("<" + argv[x] + "> ");
	}
	System.out.println();
	try {
	    if (argv[0].equals("get")) {
		String value = get(argv[1], argv[2]);
		Db.output(value);
	    }
	    else if (argv[0].equals("set")) {
		set(argv[1], argv[2], argv[3]);
	    }
	    else if (argv[0].equals("reset")) {
		reset(argv[1], argv[2]);
	    }
	    // Commit also runs when argv[0] matches none of the three commands.
	    compilerConnection.commit();
	}
	catch (SQLException ex) {
	    ex.printStackTrace();
	}
    }

    private static String normalize(String SchemaName) {
	if (SchemaName == null) {
	    return null;
	}
	// Slashes become dots, so "a/b/C" yields "a.b.C". Applying it twice changes nothing, which
	// lets getTable and the boolean set overload normalize again.
	return SchemaName.replace('/', '.');
    }

    public static void reset(String SchemaName, String option) throws SQLException {
	SchemaName = normalize(SchemaName);
	getTable(SchemaName).reset(new QName(SchemaName), getOption(option));
    }

    public static void set(String SchemaName, String option, String value) throws SQLException {
	Option meta_option = getOption(option);
	SchemaName = normalize(SchemaName);
	// The value is checked against the option's allowed values before anything is written, so a
	// rejected value leaves the table unchanged.
	if (!meta_option.isAllowed(value)) {
	    throw new SQLException(value + " is not a valid value for compiler option '" + option + "'");
	}
	getTable(SchemaName).set(new QName(SchemaName), getOption(option), value);
    }

    public static void set(String SchemaName, String option, boolean value) throws SQLException {
	SchemaName = normalize(SchemaName);
	set(SchemaName, option, value ? "true" : "false");
    }
}
