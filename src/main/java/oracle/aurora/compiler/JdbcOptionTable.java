/*
 * Keeps option values, each made of a level, an option name and a value, in an in-memory Vector of
 * Row objects mirrored in the database table JAVA$OPTIONS. Rows are loaded when the object is
 * built. addValue and resetValues change the Vector first and then the table, ignoring SQL
 * failures, so the two can differ after an error. Whether the table exists is asked once and
 * cached in exists, and createTable sets that flag after creating the table. Lookups go through
 * SelectRows, which filters the Vector by exact level and option.
 */
package oracle.aurora.compiler;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

public class JdbcOptionTable extends OptionTable {
	String url;
	String what;

	Connection connection;

	Vector rows;

	/**
	 * This is null until tableExists first queries, and after that it holds the cached answer, so
	 * a later change to the table's existence is not seen.
	 */
	Boolean exists;

	public JdbcOptionTable(Connection connection) throws SQLException {
		this(connection, null);
	}

	public JdbcOptionTable(Connection connection, String what)
			throws SQLException {

		this.connection = connection;
		setRows(what);

	}

	public void addValue(String what, String option, String value) {

		Row row = new Row(what, option, value);

		rows.addElement(row);

		// The table is created on the first write if it is missing, and any failure here leaves
		// the row in memory only.
		try {
			createTable();
			PreparedStatement add = getConnection().prepareStatement(
					"INSERT INTO JAVA$OPTIONS VALUES(?, ?, ? )");
			try {
				add.setString(1, what);
				add.setString(2, option);
				add.setString(3, value);
				add.executeUpdate();
			} finally {
				add.close();
			}

		} catch (SQLException failure) {
			// ignore failure to add row.
		}

	}

	void createTable() throws SQLException {

		// A failed CREATE leaves the cached false in place, so the next write tries again.
		if (!tableExists()) {
			try {
				Statement check = getConnection().createStatement();
				try {
					check
							.execute("CREATE TABLE JAVA$OPTIONS ( "
									+ "WHAT VARCHAR2(128), OPT VARCHAR2(20), VALUE VARCHAR2(128)" + ")");
				} finally {
					check.close();
				}

				exists = new Boolean(true);
			} catch (SQLException failure) {
				// Just leave exist false.
			}
		}

	}

	Connection getConnection() throws SQLException {
		if (connection == null) {
			// The connection is opened lazily when none was given, and kept for later calls.
			connection = new CompilerConnection().getConnection();
		}
		return connection;
	}

	Vector getRows() {

		// setRows replaces rows with an empty Vector before anything that can throw, so a failed
		// load still leaves an empty Vector that is not null.
		if (rows == null) {
			try {
				setRows(null);
			} catch (SQLException fail) {
				// ignore. rows will be empty.
			}
		}
		return rows;

	}

	public Enumeration getValues(String level, String option) {
		// A null level means the global options, which Row stores with level "".
		return new SelectValues(level == null ? "" : level, option);
	}

	public void resetValues(String what, String option) {

		if (what == null) {
			what = "";
		}

		Enumeration old = new SelectRows(what, option);

		// Matches are gathered before removal because SelectRows enumerates the same Vector that
		// removeElement would change under it.
		Vector forDeletion = new Vector();

		while (old.hasMoreElements()) {
			Row row = (Row) old.nextElement();
			forDeletion.addElement(row);
		}

		Enumeration d = forDeletion.elements();
		while (d.hasMoreElements()) {
			Row row = (Row) d.nextElement();
			getRows().removeElement(row);
		}
		try {
			if (tableExists()) {
				PreparedStatement del = getConnection().prepareStatement(
						"DELETE FROM JAVA$OPTIONS WHERE WHAT = ? AND OPT = ?");
				try {
					del.setString(1, what);
					del.setString(2, option);
					del.execute();
				} finally {
					del.close();
				}
				// Rows read back with a null WHAT become level "" in memory, but WHAT = '' never
				// matches NULL in SQL, so they need their own delete.
				if (what == null || what.equals("")) {
					PreparedStatement delNull = getConnection()
							.prepareStatement("DELETE FROM JAVA$OPTIONS WHERE WHAT IS NULL AND OPT = ?");
					try {
						delNull.setString(1, option);
						delNull.execute();
					} finally {
						delNull.close();
					}
				}
			}
		} catch (SQLException failure) {
			// ignore.
		}

	}

	Vector setRows(String what) throws SQLException {

		rows = new Vector();

		if (tableExists()) {

			String selectSQL = "SELECT WHAT, OPT, VALUE " + "FROM JAVA$OPTIONS";

			PreparedStatement select = getConnection().prepareStatement(
					selectSQL);
			try {

				ResultSet results = select.executeQuery();

				while (results.next()) {
					Row row = new Row(results.getString(1), results
							.getString(2), results.getString(3));

					// Keeps rows whose level is a prefix of what. For what "a.b.C", levels "a.b"
					// and "" are kept and "a.x" is dropped, and a null what keeps every row.
					if (what == null || what.startsWith(row.level)) {
						rows.addElement(row);
					}

				}
			} finally {
				select.close();
			}
		}

		return rows;

	}

	boolean tableExists() throws SQLException {

		if (exists == null) {
			Statement check = getConnection().createStatement();
			ResultSet r = check.executeQuery("SELECT TABLE_NAME "
					+ "FROM USER_TABLES WHERE "
					+ "TABLE_NAME = 'JAVA$OPTIONS'");

			exists = new Boolean(r.next());
			check.close();
		}

		return exists.booleanValue();
	}

	class Row {
		String level;

		String option;

		String value;

		Row(String level, String option, String value) {
			this.level = level;
			if (this.level == null) {
				this.level = "";
			}
			this.option = option;
			this.value = value;
		}

	}

	class SelectRows implements Enumeration {

		Enumeration all = getRows().elements();

		Row nextRow = null;

		String level;

		String option;

		SelectRows(String level, String option) {
			this.level = level;
			this.option = option;
		}

		public boolean hasMoreElements() {
			makeReady();
			return nextRow != null;
		}

		private void makeReady() {
			// Advances only until one match is held in nextRow, so repeated hasMoreElements calls
			// do not skip rows. Levels must match exactly here, not by prefix.
			while (nextRow == null && all.hasMoreElements()) {
				Row row = (Row) all.nextElement();
				if (row.level.equals(level) && row.option.equals(option)) {
					nextRow = row;
				}
			}
		}

		public Object nextElement() {
			makeReady();
			if (nextRow != null) {
				Row result = nextRow;
				nextRow = null;
				return result;
			} else {
				throw new NoSuchElementException();
			}
		}

	}

	class SelectValues extends SelectRows {

		SelectValues(String level, String option) {
			super(level, option);
		}

		public Object nextElement() {
			Row row = (Row) super.nextElement();
			return row.value;
		}

	}

}
