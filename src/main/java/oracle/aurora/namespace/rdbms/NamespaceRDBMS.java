/*
 * Keeps a hierarchical naming tree in database tables and serves it to the rest of the package:
 * nodes, bindings between parent and child nodes, per-type permission lists, BLOB attributes,
 * reference class data with ordered addresses, and a cache of shared objects keyed by node and
 * last-modified time. Every method runs on the single connection in con, and transactions are
 * ended only by commitTxn, abortTxn, or the commits inside the shared-object path. Frequent
 * lookups use lazily prepared statements held in fields. Preparing the first one registers this
 * instance with EndOfCallRegistry, whose act callback closes them all unless a system property
 * keeps them. SQL failures go through sql_error, which always throws PersistentStoreException,
 * while a few error codes are mapped to naming exceptions.
 */
package oracle.aurora.namespace.rdbms;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.naming.BinaryRefAddr;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.StringRefAddr;
import javax.naming.spi.NamingManager;

import oracle.aurora.memoryManager.Callback;
import oracle.aurora.memoryManager.EndOfCallRegistry;
import oracle.aurora.rdbms.CurrentSchemaManager;
import oracle.aurora.rdbms.DbmsRealm;
import oracle.aurora.rdbms.Handle;
import oracle.aurora.rdbms.SharedDataHandle;
import oracle.aurora.realm.UniqueIdUser;
import oracle.aurora.util.ClassForName;
import oracle.jdbc.driver.OracleCallableStatement;
import oracle.jdbc.driver.OracleDriver;
import oracle.jdbc.driver.OraclePreparedStatement;
import oracle.jdbc.driver.OracleResultSet;
import oracle.sql.BLOB;
import oracle.sql.NUMBER;

/**
 * Implements Callback so that EndOfCallRegistry can call act() to drop the cached statements at
 * the end of a call.
 */
final class NamespaceRDBMS implements Callback 
{

	/**
	 * True once this instance has registered its end-of-call callback for the current set of
	 * cached statements. act() resets it, so the next statement preparation registers again.
	 */
	private boolean set = false;
	/**
	 * Cached statements, each prepared on first use by the accessor method of the same name and
	 * closed and nulled by act(). Because a field may be null, the first use in any method must go
	 * through the accessor; later lines may use the field directly.
	 */
	private OraclePreparedStatement getRightsStatement;
	private OraclePreparedStatement getLastModifiedStatement;
	private OraclePreparedStatement getOwnerStatement;
	private OraclePreparedStatement getBindingStatement;
	private OraclePreparedStatement getBindingsStatement;
	private OraclePreparedStatement getAttributeStatement;
	private OraclePreparedStatement getReferenceStatement;
	private OraclePreparedStatement getReferenceAddrsStatement;
	private OraclePreparedStatement getSharedObjMemStatement;
	private OraclePreparedStatement getSharedStatement;
	/**
	 * Shared connection for every statement in this class, set by the constructor or by
	 * set_connection.
	 */
	private Connection con;
	/**
	 * Prefix for shared-data keys, which are built as this prefix plus the hex form of a sequence
	 * value, e.g. 255 gives "SNSff".
	 */
	final static String PREFIX = "SNS";
	final static boolean inServer = ClassForName.inServer();
	
	/**
	 * Table and sequence names. The SQL strings below and in the methods spell these names out in
	 * full rather than building them from these constants.
	 */
	private final static String bindings = "sns$bindings$";
	private final static String inode = "sns$inode$";
	private final static String permissions = "sns$permissions$";
	private final static String attributes = "sns$attributes$";
	private final static String refAddrs = "sns$refaddr$";
	private final static String sharedObjMems = "sns$shared$obj$";
	private final static String sharedObjMemSeq = "sns$shared$obj$seq$";
	
	static final String getAttributesQuery = 
		"select data from sns$attributes$ where node = :1 and id = :2";
	
	static final String getBindingsQuery = 
		"select child, id, binding_type from sns$bindings$ where parent = :1";
	
	static final String getBindingQuery = 
		"select child, binding_type from sns$bindings$ where parent = :1 and id = :2";
	
	static final String getLastModifiedQuery = 
		"select last_modified from sns$inode$ where node = :1";
	
	static final String getCreationTsQuery = 
		"select creation_ts from sns$inode$ where node = :1";
	
	static final String getOwnerQuery = 
		"select owner from sns$inode$ where node = :1";
	
	/**
	 * Ordered by ref_seq so that addresses come back in the order update_reference wrote them,
	 * starting at 0.
	 */
	static final String getRefAddrsQuery = 
		"select ref_kind, ref_type, ref_string, ref_bytes from sns$refaddr$ where node = :1 order by ref_seq";
	
	static final String getReferenceQuery = 
		"select class_name, class_factory, class_factory_location, is_context, shared from sns$inode$ where node = :1";
	
	static final String getRightsQuery = 
		"select schema from sns$permissions$ where node = :1 and type = :2";
	
	static final String getSharedQuery = 
		"select shared from sns$inode$ where node = :1";
	
	/**
	 * The row lock taken by "for update" lasts until the transaction ends, and get_shared_object
	 * commits right after a hit.
	 */
	static final String getSharedObjMemQuery = 
		"select key from sns$shared$obj$ where node = :1 and timestamp = :2 for update";
	
	static final String getNextSharedObjMemSeqQuery = 
		"select sns$shared$obj$seq$.nextval from dual";
	
	static final String insertSharedObjMemStatement = 
		"insert into sns$shared$obj$ (node, timestamp, key, byte_size) values (:1, :2, :3, :4)";
	
	/**
	 * Codes stored in the type column of sns$permissions$, and used by get_rights and set_rights
	 * to tell read, write and execute lists apart.
	 */
	final static NUMBER READ = NUMBER.zero();
	final static NUMBER WRITE = new NUMBER(1);
	final static NUMBER EXECUTE = new NUMBER(2);
	
	/**
	 * Codes stored in ref_kind: one for StringRefAddr rows and one for BinaryRefAddr rows.
	 * load_reference rejects any other value.
	 */
	private final static NUMBER STRING_ADDR = NUMBER.zero();
	private final static NUMBER BINARY_ADDR = new NUMBER(1);
	
	/**
	 * Compared against SQLException.getErrorCode(). A SQLException built from a message only has
	 * code 0, which equals ERROR_NOT_EXIST.
	 */
	private static final int ERROR_ALREADY_EXIST = 1;
	private static final int ERROR_NOT_EXIST = 0;
	
	/**
	 * Uses the driver's server-side default connection. If that throws SQLException or
	 * UnsatisfiedLinkError, con stays null and the check below falls back to INIT.connection, so
	 * one null test covers both failure paths.
	 */
	NamespaceRDBMS() 
	{
		try 
		{
			this.con = (new OracleDriver()).defaultConnection();
		} 
		catch (SQLException e) 
		{
			System.out.println("Emulating from client, as server initialization failed");
		} 
		catch (UnsatisfiedLinkError ule)
		{
			System.out.println("Emulating from client, as server initialization failed");
		}
		
		if (this.con == null) 
		{
			this.con = INIT.connection;
		}
	}
	
	/**
	 * Rolls back everything done on con since the last commit. A failure is printed and not
	 * thrown.
	 */
	void abortTxn() 
	{
		try 
		{
			con.rollback();
		} 
		catch (SQLException e) 
		{
			e.printStackTrace();
		}
	}

	/**
	 * End-of-call callback; value is ignored. Boolean.getBoolean reads a system property, so if
	 * that property is "true" the statements and the set flag are kept for the next call.
	 * Otherwise each statement is closed and nulled so that its accessor prepares it again. set is
	 * cleared so the accessor registers the callback again.
	 */
	public void act(Object value) 
	{
		if(Boolean.getBoolean("oracle.aurora.namespace.cache.statements")) {
			return;
		}
		
		// reset the flag
		this.set = false;
		
		// don't close the connection
		
		// close the statements
		close(getRightsStatement);
		getRightsStatement = null;
		close(getLastModifiedStatement);
		getLastModifiedStatement = null;
		close(getOwnerStatement);
		getOwnerStatement = null;
		close(getBindingStatement);
		getBindingStatement = null;
		close(getBindingsStatement);
		getBindingsStatement = null;
		close(getAttributeStatement);
		getAttributeStatement = null;
		close(getReferenceStatement);
		getReferenceStatement = null;
		close(getReferenceAddrsStatement);
		getReferenceAddrsStatement = null;
		close(getSharedObjMemStatement);
		getSharedObjMemStatement = null;
		close(getSharedStatement);
		getSharedStatement = null;
	}

	/**
	 * Does nothing; work runs on the connection's current transaction until commitTxn or abortTxn.
	 */
	void beginTxn() {}

	/**
	 * Creates the binding through the sns_context.link procedure. An SQL error whose code is
	 * ERROR_ALREADY_EXIST becomes NameAlreadyBoundException naming b.id, and any other SQL error
	 * goes to sql_error.
	 */
	void bind(NamespaceBinding b) throws NamingException 
	{
		OracleCallableStatement cstmt = null;
		try 
		{
			cstmt = 
				(OracleCallableStatement) con.
					prepareCall("begin sns_context.link(:1, :2, :3, :4); end;");
			cstmt.setNUMBER(1, b.parent);
			cstmt.setNUMBER(2, b.child);
			cstmt.setString(3, b.id);
			cstmt.setNUMBER(4, b.binding_type);
			cstmt.execute();
		} 
		catch(SQLException e)
		{
			if (e.getErrorCode() == ERROR_ALREADY_EXIST) 
			{
				throw new NameAlreadyBoundException(NamespaceErrors.msg("ALREADY_BOUND", b.id));
			}
			else
			{
				sql_error(e);
			}
		} 
		finally 
		{
			close(cstmt);
		}
		
	}

	/**
	 * Null-safe close helpers that swallow the close exception, so they can sit in finally blocks
	 * without replacing an exception already in flight. The overloads below follow the same
	 * pattern.
	 */
	void close(InputStream is) 
	{
		if (is == null) 
		{
			return;
		} 
		try 
		{
			is.close();
		} 
		catch (IOException ioe) {}
	}

	void close(OutputStream os) 
	{
		if (os == null) 
		{
			return;
		} 
		try 
		{
			os.close();
		} 
		catch (IOException ioe) {}
	}

	/**
	 * CallableStatement extends PreparedStatement, so Java picks this more specific overload for
	 * callable statements.
	 */
	void close(CallableStatement stmt) 
	{
		if (stmt == null) 
		{
			return;
		}
		try {
			stmt.close();
		} catch (SQLException sqle) {}
	}
	
	void close(PreparedStatement stmt) 
	{
		if (stmt == null) 
		{
			return;
		}
		try 
		{
			stmt.close();
		} 
		catch (SQLException sqle) {}
	}
	
	void close(ResultSet rs) 
	{
		if (rs == null) 
		{
			return;
		}
		try 
		{
			rs.close();
		} 
		catch (SQLException sqle) {}
	}
	
	void close(Statement stmt) 
	{
		if (stmt == null) 
		{
			return;
		}
		try 
		{
			stmt.close();
		} catch (SQLException sqle) {}
	}

	/**
	 * Does nothing.
	 */
	void commitROTxn() {}

	/**
	 * Catches any exception from commit and only prints it, so callers never learn that a commit
	 * failed.
	 */
	void commitTxn() 
	{
		try 
		{
			con.commit();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

	/**
	 * Writes a new attribute in two steps: insert a row with empty_blob(), then select that row
	 * "for update" to get a writable BLOB locator and stream data into it. An existing row makes
	 * the insert fail; if the code is ERROR_ALREADY_EXIST the caller gets
	 * NameAlreadyBoundException. An IOException while writing becomes PersistentStoreException.
	 */
	void create_attribute(NUMBER node, String id, byte[] data) throws NamingException 
	{
		OraclePreparedStatement stmt = null;
		CallableStatement cstmt = null;
		OutputStream out = null;
		ResultSet rs = null;
		try 
		{
			Object lob = null;
			stmt = 
				(OraclePreparedStatement) con.
				prepareStatement("insert into sns$attributes$ (node, id, data) values (:1, :2, empty_blob())");
			stmt.setNUMBER(1, node);
			stmt.setString(2, id);
			stmt.execute();
			// The insert statement must be closed here because stmt is reassigned next and the
			// finally block only closes the last statement.
			close(stmt);
				
			stmt = 
				(OraclePreparedStatement) con.
				prepareStatement("select data from sns$attributes$ where node = :1 and id = :2 for update");
			stmt.setNUMBER(1, node);
			stmt.setString(2, id);
			stmt.executeQuery();
			rs = stmt.getResultSet();
			// If the just-inserted row is not found, the SQLException thrown has code 0. That does
			// not equal ERROR_ALREADY_EXIST, so sql_error reports it.
			if(rs.next()) 
			{
 				lob = (BLOB)rs.getObject(1);
 				out = ((BLOB)lob).getBinaryOutputStream();
				out.write(data);
				out.flush();
				out.close();
			} 
			else 
			{
				throw new SQLException("Unable to retrive temporary blob");
			}
		}
		catch (IOException ioe) 
		{
			throw new PersistentStoreException(NamespaceErrors.msg("IO_EXCEPTION_WRITING_BLOB", ioe.getMessage()));
		}
		catch(SQLException e)
		{
			if(e.getErrorCode() == ERROR_ALREADY_EXIST) {
				throw new NameAlreadyBoundException(NamespaceErrors.msg("ALREADY_BOUND", id));
			} else {
				sql_error(e);
			}
		}
		finally 
		{
			close(stmt);
			close(cstmt);
			close(out);
			close(rs);
		}
	}
	
	/**
	 * Creates a context node under parent_node through sns_context.mkcontext, which returns the
	 * new node number. The method then grants owner READ, WRITE and EXECUTE with three addperm
	 * calls. Each callable statement is closed before the variable is reused, and finally closes
	 * the last one. Changes are not committed here.
	 */
	NUMBER create_context(NUMBER parent_node, int owner) throws PersistentStoreException 
	{
		NUMBER node = null;
		OracleCallableStatement cstmt = null;
		try {
		    cstmt =
			(OracleCallableStatement)con.
			    prepareCall("begin :1 := sns_context.mkcontext(:2, :3); end;");
		    cstmt.registerOutParameter(1, java.sql.Types.NUMERIC);
		    cstmt.setNUMBER(2, parent_node);
		    cstmt.setInt(3, owner);
		    cstmt.execute();
		    node = cstmt.getNUMBER(1);
		    close(cstmt);
		    
		    cstmt =
			(OracleCallableStatement)con.
			    prepareCall("begin sns_context.addperm(:1, :2, :3); end;");
		    cstmt.setNUMBER(1, node);
		    cstmt.setNUMBER(2, NamespaceRDBMS.READ);
		    cstmt.setInt(3, owner);
		    cstmt.execute();
		    close(cstmt);
		    
		    cstmt =
			(OracleCallableStatement)con.
			    prepareCall("begin sns_context.addperm(:1, :2, :3); end;");
		    cstmt.setNUMBER(1, node);
		    cstmt.setNUMBER(2, NamespaceRDBMS.WRITE);
		    cstmt.setInt(3, owner);
		    cstmt.execute();
		    close(cstmt);
		    
		    cstmt =
			(OracleCallableStatement)con.
			    prepareCall("begin sns_context.addperm(:1, :2, :3); end;");
		    cstmt.setNUMBER(1, node);
		    cstmt.setNUMBER(2, NamespaceRDBMS.EXECUTE);
		    cstmt.setInt(3, owner);
		    cstmt.execute();
		}
		catch(SQLException e)
		{
		    sql_error(e);
		}
		finally 
		{
		    close(cstmt);
		}
		return node;
	}

	/**
	 * Converts the user to its owner number and delegates.
	 */
	NUMBER create_context(NUMBER parent_node, UniqueIdUser owner) throws PersistentStoreException 
	{
		return this.create_context(parent_node, owner.ownerNumber());
	}

	/**
	 * Same steps as create_context, except that sns_context.mkreference takes only the owner and
	 * no parent. The node is linked into the tree separately, e.g. through bind.
	 */
	NUMBER create_reference(int owner) throws PersistentStoreException
	{
		String className = "INVALID";
		int    schema    = -1;
		String loc       = "INVALID";
		
		NUMBER node = null;
		OracleCallableStatement cstmt = null;
		try
		{
		    cstmt =
			(OracleCallableStatement)con.
			    prepareCall("begin :1 := sns_context.mkreference(:2); end;");
		    cstmt.registerOutParameter(1, java.sql.Types.NUMERIC);
		    cstmt.setInt(2, owner);
		    cstmt.execute();
		    node = cstmt.getNUMBER(1);
		    close(cstmt);
		    
		    cstmt =
			(OracleCallableStatement)con.
			    prepareCall("begin sns_context.addperm(:1, :2, :3); end;");
		    cstmt.setNUMBER(1, node);
		    cstmt.setNUMBER(2, NamespaceRDBMS.READ);
		    cstmt.setInt(3, owner);
		    cstmt.execute();
		    close(cstmt);
		    
		    cstmt =
			(OracleCallableStatement)con.
			    prepareCall("begin sns_context.addperm(:1, :2, :3); end;");
		    cstmt.setNUMBER(1, node);
		    cstmt.setNUMBER(2, NamespaceRDBMS.WRITE);
		    cstmt.setInt(3, owner);
		    cstmt.execute();
		    close(cstmt);
		    
		    cstmt =
			(OracleCallableStatement)con.
			    prepareCall("begin sns_context.addperm(:1, :2, :3); end;");
		    cstmt.setNUMBER(1, node);
		    cstmt.setNUMBER(2, NamespaceRDBMS.EXECUTE);
		    cstmt.setInt(3, owner);
		    cstmt.execute();		   
		}
		catch(SQLException e)
		{
		    sql_error(e);
		}
		finally 
		{
		    close(cstmt);
		}
		return node;
	}

	/**
	 * Converts the user to its owner number and delegates.
	 */
	NUMBER create_reference(UniqueIdUser owner) throws PersistentStoreException 
	{
		return this.create_reference(owner.ownerNumber());
	}
	
	/**
	 * Fills the shared-object cache on a miss. It builds the object through dereference_object,
	 * takes a fresh key from the sequence, and stores the object in a SharedDataHandle under the
	 * system schema. It then records node, nodeModified, key and the handle's available byte count
	 * in sns$shared$obj$ and commits. Storing nodeModified ties the entry to that version of the
	 * node, so get_shared_object finds it only while last_modified is unchanged.
	 */
	private Object create_shared_object(SessionReference reference, Date nodeModified, Name name, Context context, Hashtable environment) throws Exception
	{
		Object obj = this.dereference_object(reference, name, context, environment);
		OraclePreparedStatement stmt = null;
		ResultSet rs = null;
		try 
		{
			stmt = (OraclePreparedStatement) this.con.prepareStatement(getNextSharedObjMemSeqQuery);
			stmt.execute();
			rs = stmt.getResultSet();
			if(rs.next())
			{
				String key = new StringBuffer(NamespaceRDBMS.PREFIX).append(Long.toHexString(rs.getLong(1))).toString();
				// Closes the sequence query before stmt is reassigned to the insert. Otherwise
				// finally would close only the insert.
				close(stmt);
				close(rs);
				SharedDataHandle data = SharedDataHandle.create(key, DbmsRealm.theSystemSchema, obj, false, true);
				int byte_size = data.inputStream().available();	
				stmt = (OraclePreparedStatement) this.con.prepareStatement(insertSharedObjMemStatement);
				stmt.setNUMBER(1, reference.node);
				stmt.setDate(2, nodeModified);
				stmt.setString(3, key);
				stmt.setInt(4, byte_size);
				stmt.execute();
				// Commits here, inside a lookup, so the new cache row becomes visible to later
				// lookups. This also commits any other pending work on con.
				this.commitTxn();
				return obj;
			} 
			else 
			{
				// Reached only if the sequence query returns no row. PersistentStoreException is
				// not an SQLException, so it passes straight out to the caller.
				throw new PersistentStoreException("Unable to get next SharedObjMem key");
			}
		} 
		finally 
		{
			close(stmt);
			close(rs);
		}
	}

	/**
	 * Deleting an attribute that does not exist affects no rows and raises no error.
	 */
	void delete_attribute(NUMBER node, String id) throws PersistentStoreException 
	{
		OraclePreparedStatement pstmt = null;
		try 
		{
			String str = 
				"delete from sns$attributes$ where node = :1 and id = :2";
			pstmt = (OraclePreparedStatement) con.prepareStatement(str);
			pstmt.setNUMBER(1, node);
			pstmt.setString(2, id);
			pstmt.execute();
		} 
		catch (SQLException e)
		{
			sql_error(e);
		} 
		finally 
		{
			close(pstmt);
		}
	}

	/**
	 * Issues only the one delete on sns$inode$. This method removes no bindings, permissions,
	 * attributes or addresses.
	 */
	void delete_node(NUMBER node) throws PersistentStoreException 
	{
		OraclePreparedStatement pstmt = null;
		try 
		{
			String deletes = 
				"delete from sns$inode$ where node = ?";
			pstmt = (OraclePreparedStatement) con.prepareStatement(deletes);
			pstmt.setNUMBER(1, node);
			pstmt.execute();
		} 
		catch (SQLException e)
		{
			sql_error(e);
		} 
		finally 
		{
			close(pstmt);
		}
	}

	/**
	 * Loads the reference data, then runs NamingManager.getObjectInstance with the node owner
	 * pushed as the current schema. get_owner is called before the try, so if it throws nothing
	 * has been pushed and nothing needs popping. The value from push is handed to pop in finally,
	 * so the schema is restored even when the factory throws. A node with no inode row yields
	 * owner -1 from get_owner, and that value is pushed.
	 */
	Object dereference_object(SessionReference reference, Name name, Context context, Hashtable environment) throws Exception 
	{
		GOD god = new GOD();
		reference.load();
		int current = god.push(this.get_owner(reference.node));
		try {
			return NamingManager.getObjectInstance(reference, name, context, environment);
		} finally {
			god.pop(current);
		}
	}

	/**
	 * Runs the statement and returns its first result set, or null if it produced an update count.
	 */
	ResultSet execute(PreparedStatement pstmt) throws SQLException 
	{
		pstmt.execute();
		return pstmt.getResultSet();
	}

	/**
	 * Returns true if a binding named id exists under parent_node. The result set is closed, but
	 * the cached statement stays open for reuse. sql_error always throws, so the trailing return
	 * only satisfies the compiler.
	 */
	boolean exists(NUMBER parent_node, String id) throws PersistentStoreException 
	{
		ResultSet rs = null;
		try 
		{
			getBindingStatement().setNUMBER(1, parent_node);
			getBindingStatement.setString(2, id);
			getBindingStatement.execute();
			rs = getBindingStatement.getResultSet();
			if(rs.next()) 
			{
				return true;
			} 
			else 
			{
				return false;
			}
		} 
		catch(SQLException e) 
		{
			sql_error(e);
		}
		finally
		{
			close(rs);
		}
		// we never reach here
		return false;
	}

	/**
	 * Lazy accessor pattern shared by the accessors below. When the field is null, set() registers
	 * the callback before the statement exists, so act() will later close it. Escape processing
	 * and bind-type checking are switched off on every call, not just at creation.
	 */
	private OraclePreparedStatement getAttributeStatement() throws SQLException
	{
		if (this.getAttributeStatement == null) 
		{
			set();
			this.getAttributeStatement = (OraclePreparedStatement) 
				NamespaceRDBMS.this.con.prepareStatement(NamespaceRDBMS.getAttributesQuery);
		}
		this.getAttributeStatement.setEscapeProcessing(false);
		this.getAttributeStatement.setCheckBindTypes(false);
		return this.getAttributeStatement; 
	}
	
	/**
	 * Prefetch is set to 1 because the lookup on parent and id returns at most the one row the
	 * callers read.
	 */
	private OraclePreparedStatement getBindingStatement() throws SQLException
	{
		if (this.getBindingStatement == null) 
		{
			set();
			this.getBindingStatement = (OraclePreparedStatement) 
				NamespaceRDBMS.this.con.prepareStatement(NamespaceRDBMS.getBindingQuery);
		}
		this.getBindingStatement.setEscapeProcessing(false);
		this.getBindingStatement.setCheckBindTypes(false);
		this.getBindingStatement.setRowPrefetch(1);
		return this.getBindingStatement;
	}

	/**
	 * No prefetch size is set here, unlike the single-row accessors, because list_context reads
	 * every child binding.
	 */
	private OraclePreparedStatement getBindingsStatement() throws SQLException
	{
		if (this.getBindingsStatement == null) 
		{
			set();
			this.getBindingsStatement = (OraclePreparedStatement) 
				NamespaceRDBMS.this.con.prepareStatement(NamespaceRDBMS.getBindingsQuery);
		}
		this.getBindingsStatement.setEscapeProcessing(false);
		this.getBindingsStatement.setCheckBindTypes(false);
		return this.getBindingsStatement;
	}

	/**
	 * Prefetch 1 for the single inode row.
	 */
	private OraclePreparedStatement getLastModifiedStatement() throws SQLException
	{
		if (this.getLastModifiedStatement == null) 
		{

			set();
			this.getLastModifiedStatement = (OraclePreparedStatement) 
				NamespaceRDBMS.this.con.prepareStatement(NamespaceRDBMS.getLastModifiedQuery);
		}
		this.getLastModifiedStatement.setEscapeProcessing(false);
		this.getLastModifiedStatement.setCheckBindTypes(false);
		this.getLastModifiedStatement.setRowPrefetch(1);
		return this.getLastModifiedStatement;
	}

	/**
	 * Package-visible, unlike most of the accessors, and prefetches one row.
	 */
	OraclePreparedStatement getOwnerStatement() throws SQLException
	{
		if (this.getOwnerStatement == null) 
		{
			set();
			this.getOwnerStatement = (OraclePreparedStatement) 
				NamespaceRDBMS.this.con.prepareStatement(NamespaceRDBMS.getOwnerQuery);
		}
		this.getOwnerStatement.setEscapeProcessing(false);
		this.getOwnerStatement.setCheckBindTypes(false);
		this.getOwnerStatement.setRowPrefetch(1);
		return this.getOwnerStatement;
	}

	/**
	 * Fetches up to 40 rows per round trip, since a reference may have many addresses.
	 */
	private OraclePreparedStatement getReferenceAddrsStatement() throws SQLException
	{
		if (this.getReferenceAddrsStatement == null) 
		{
			set();
			this.getReferenceAddrsStatement = (OraclePreparedStatement) 
				NamespaceRDBMS.this.con.prepareStatement(NamespaceRDBMS.getRefAddrsQuery);
		}
		this.getReferenceAddrsStatement.setEscapeProcessing(false);
		this.getReferenceAddrsStatement.setCheckBindTypes(false);
		this.getReferenceAddrsStatement.setRowPrefetch(40);
		return this.getReferenceAddrsStatement;
	}

	/**
	 * Prefetch 1 for the single inode row holding the reference's class data.
	 */
	private OraclePreparedStatement getReferenceStatement() throws SQLException
	{
		if (this.getReferenceStatement == null) 
		{
			set();
			this.getReferenceStatement = (OraclePreparedStatement) 
				NamespaceRDBMS.this.con.prepareStatement(NamespaceRDBMS.getReferenceQuery);
		}
		this.getReferenceStatement.setEscapeProcessing(false);
		this.getReferenceStatement.setCheckBindTypes(false);
		this.getReferenceStatement.setRowPrefetch(1);
		return this.getReferenceStatement;
	}

	/**
	 * Package-visible. No prefetch size is set because a permission type may list many schemas.
	 */
	OraclePreparedStatement getRightsStatement() throws SQLException 
	{
		if(this.getRightsStatement == null) 
		{
			set();
			this.getRightsStatement = (OraclePreparedStatement) 
				NamespaceRDBMS.this.con.prepareStatement(NamespaceRDBMS.getRightsQuery);
		}
		this.getRightsStatement.setEscapeProcessing(false);
		this.getRightsStatement.setCheckBindTypes(false);
		return this.getRightsStatement;
	}

	/**
	 * Prefetch 1: a node and timestamp pair is expected to match one cache row.
	 */
	private OraclePreparedStatement getSharedObjMemStatement() throws SQLException
	{
		if (this.getSharedObjMemStatement == null) 
		{
			set();
			this.getSharedObjMemStatement = (OraclePreparedStatement) 
				NamespaceRDBMS.this.con.prepareStatement(NamespaceRDBMS.getSharedObjMemQuery);
		}
		this.getSharedObjMemStatement.setEscapeProcessing(false);
		this.getSharedObjMemStatement.setCheckBindTypes(false);
		this.getSharedObjMemStatement.setRowPrefetch(1);
		return this.getSharedObjMemStatement;
	}

	/**
	 * Prefetch 1 for the single shared flag.
	 */
	private OraclePreparedStatement getSharedStatement() throws SQLException
	{
		if (this.getSharedStatement == null) 
		{
			set();
			this.getSharedStatement = (OraclePreparedStatement) 
				NamespaceRDBMS.this.con.prepareStatement(NamespaceRDBMS.getSharedQuery);
		}
		this.getSharedStatement.setEscapeProcessing(false);
		this.getSharedStatement.setCheckBindTypes(false);
		this.getSharedStatement.setRowPrefetch(1);
		return this.getSharedStatement;
	}
	
	/**
	 * Returns the attribute's BLOB content as a stream, or null if the node has no attribute named
	 * id. The accessor is called for both parameters, but it prepares the statement only once.
	 */
	InputStream get_attribute(NUMBER node, String id) throws PersistentStoreException 
	{
		ResultSet rs = null;
		InputStream in = null;
		try 
		{
			getAttributeStatement().setNUMBER(1, node);
			getAttributeStatement().setString(2, id);
			getAttributeStatement.execute();
			rs = getAttributeStatement.getResultSet();
			if(rs.next()) 
			{
				in = ((OracleResultSet) rs).getBLOB(1).getBinaryStream();
			}
		} 
		catch (SQLException e)
		{
			sql_error(e);
		} 
		finally 
		{
			close(rs);
		}
		return in;
	}
	
	/**
	 * Builds a table of SessionAttribute objects keyed by id, holding only names and the node; the
	 * BLOB data is not read here. A node without attributes gives an empty table. This query is
	 * prepared fresh each time and closed in finally instead of being cached.
	 */
	SessionAttributes get_attributes(NUMBER node) throws PersistentStoreException 
	{
		ResultSet rs = null;
		OraclePreparedStatement ps = null;
		try 
		{
			Hashtable attrs = new Hashtable();	
			ps = (OraclePreparedStatement) con.prepareStatement("select id from sns$attributes$ where node = :1");
			ps.setNUMBER(1, node);
			ps.execute();
			rs = ps.getResultSet();
			String id = null;
			while (rs.next()) 
			{
				id = rs.getString(1);
				attrs.put(id, new SessionAttribute(id, node));
			}
			return new SessionAttributes(attrs);
		} 
		catch (SQLException e) 
		{
			sql_error(e);
		} 
		finally 
		{
			close(ps);
		}
		return null;
	}
	
	/**
	 * Maps the row's child and binding_type, plus the given parent and id, into a
	 * NamespaceBinding. Returns null when nothing is bound under that name.
	 */
	NamespaceBinding get_binding(NUMBER parent_node, String id) throws PersistentStoreException 
	{
		OracleResultSet rs = null;
		try 
		{
			getBindingStatement().setNUMBER(1, parent_node);
			getBindingStatement.setString(2, id);
			getBindingStatement.execute();
			rs = (OracleResultSet) getBindingStatement.getResultSet();
			if(rs.next()) 
			{
				return new NamespaceBinding(parent_node, rs.getNUMBER(1), id, rs.getNUMBER(2));
			} 
			else 
			{
				return null;
			}	
		} 
		catch (SQLException e)
		{
			sql_error(e);
		} 
		finally 
		{
			close(rs);
		}
		// you never reach here
		return null;
	}
	
	/**
	 * Uses a fresh statement, closed in finally, instead of a cached one. A missing inode row
	 * throws PersistentStoreException, which is not caught by the SQLException handler.
	 */
	java.util.Date get_creation_timestamp(NUMBER node) throws PersistentStoreException 
	{
		ResultSet rs = null;
		OraclePreparedStatement pstmt = null;
		try 
		{
			pstmt = (OraclePreparedStatement) con.prepareStatement(getCreationTsQuery);
			pstmt.setNUMBER(1, node);
			pstmt.execute();
			rs = pstmt.getResultSet();
			if(rs.next()) 
			{
				return rs.getTimestamp(1);
			} 
			else 
			{
				throw new PersistentStoreException("Unable to retrieve creation timestamp!");
			}
		} 
		catch (SQLException e) 
		{
			sql_error(e);
		} 
		finally 
		{
			close(rs);
			close(pstmt);
		}
		return null;
	}

	/**
	 * Returns the users holding EXECUTE on the node.
	 */
	UniqueIdUser[] get_execute_rights(NUMBER node) throws PersistentStoreException 
	{
		return this.get_rights(node, EXECUTE);
	}

	/**
	 * Returns the Timestamp as a java.util.Date, since Timestamp is a subclass. A missing inode
	 * row throws PersistentStoreException.
	 */
	java.util.Date get_last_modified(NUMBER node) throws PersistentStoreException 
	{
		ResultSet rs = null;
		try 
		{
			this.getLastModifiedStatement().setNUMBER(1, node);
			this.getLastModifiedStatement.execute();
			rs = this.getLastModifiedStatement.getResultSet();
			
			if(rs.next()) 
			{
				return rs.getTimestamp(1);
			} 
			else 
			{
				throw new PersistentStoreException("Unable to retrieve last modified date!");
			}
		} 
		catch (SQLException e) 
		{
			sql_error(e);
		} 
		finally 
		{
			close(rs);
		}
		//you never reach here	
		return null;
	}

	/**
	 * Returns the owner schema number, or -1 if there is no inode row. By the JDBC rule for
	 * getInt, an SQL NULL owner reads as 0.
	 */
	int get_owner(NUMBER node) throws PersistentStoreException 
	{
		ResultSet rs = null;
		try 
		{
			getOwnerStatement().setNUMBER(1, node);
			getOwnerStatement.execute();
			rs = getOwnerStatement.getResultSet();
			if(rs.next()) 
			{
				return rs.getInt(1);
			} 
			else 
			{
				return -1;
			}
		} 
		catch (SQLException e) 
		{
			sql_error(e);
		} 
		finally 
		{
			close(rs);
		}
		// you will never reach here
		return -1;
	}

	/**
	 * Returns the users holding READ on the node.
	 */
	UniqueIdUser[] get_read_rights(NUMBER node) throws PersistentStoreException 
	{
		return this.get_rights(node, READ);
	}

	/**
	 * Resolves each schema number listed for node and type into a user through lookup_user and
	 * drops null results. The array can therefore be shorter than the row count, e.g. rows 5 and
	 * 7, where 7 resolves to null, give a one-element array. No rows give an empty array, never
	 * null.
	 */
	private UniqueIdUser[] get_rights(NUMBER node, NUMBER type) throws PersistentStoreException 
	{
		ResultSet rs = null;
		try 
		{
			int schema = -1;
			Vector rights = new Vector();
			getRightsStatement().setNUMBER(1, node);
			getRightsStatement.setNUMBER(2, type);
			getRightsStatement.execute();
			rs = getRightsStatement.getResultSet();
			UniqueIdUser user = null;
			while (rs.next()) 
			{
				schema = rs.getInt(1);
				user = lookup_user(schema);
				if(user != null) 
					rights.addElement(user);
			}
			UniqueIdUser[] result = new UniqueIdUser[rights.size()];
			rights.copyInto(result);
			return result;
		} 
		catch (SQLException e) 
		{
			sql_error(e);
		} 
		finally 
		{
			close(rs);
		}
		//you will never reach here
		return null;
	}

	/**
	 * Reads the inode's shared column as a boolean. A missing inode row throws
	 * PersistentStoreException.
	 */
	boolean get_shared(NUMBER node) throws PersistentStoreException 
	{
		ResultSet rs = null;
		try 
		{
			getSharedStatement().setNUMBER(1, node);
			getSharedStatement.execute();
			rs = getSharedStatement.getResultSet();
			if(rs.next()) 
			{
				return rs.getBoolean(1);
			} 
			else 
			{
				throw new PersistentStoreException("Unable to read shared flag from persistent store");
			}
		} 
		catch (SQLException e) 
		{
			sql_error(e);
		} 
		finally 
		{
			close(rs);
		}
		// you will never reach here
		return false;
	}

	/**
	 * Shared-object cache lookup. The node's current last_modified is the version key: a row for
	 * the node with that exact timestamp is a hit. On a hit, the method commits to release the
	 * "for update" lock and returns the object stored under the row's key. On a miss it builds and
	 * records the object through create_shared_object, which commits too. After
	 * update_last_modified changes the node, older rows no longer match, so the next call creates
	 * a fresh object.
	 */
	Object get_shared_object(SessionReference reference, Name name, Context context, Hashtable environment) throws Exception 
	{
		Object obj = null;
		OracleResultSet rs = null;
		try 
		{
			Date nodeModified = new Date(this.get_last_modified(reference.node).getTime());
			getSharedObjMemStatement().setNUMBER(1, reference.node);
			getSharedObjMemStatement.setDate(2, nodeModified);
			getSharedObjMemStatement.execute();
			rs = (OracleResultSet) getSharedObjMemStatement.getResultSet();
			if(rs.next()) 
			{
				this.commitTxn();
				String key = rs.getString(1);
				return Handle.lookupSharedData(key).access();
			} 
			else 
			{
				return this.create_shared_object(reference, nodeModified, name, context, environment); 
			}
		} 
		catch (SQLException e) 
		{
			sql_error(e);
		} 
		finally 
		{
			close(rs);
		}
		// you will never reach here
		return obj;
	}

	/**
	 * Returns the users holding WRITE on the node.
	 */
	UniqueIdUser[] get_write_rights(NUMBER node) throws PersistentStoreException 
	{
		return this.get_rights(node, WRITE);
	}

	/**
	 * Appends one binding() per child of parent_node to the caller's vector and returns an
	 * enumeration over the whole vector. Elements the vector already held come first. The query's
	 * column order (child, id, binding_type) is mapped into the constructor's order (parent,
	 * child, id, type).
	 */
	Enumeration list_context(NUMBER parent_node, Vector bindings) throws PersistentStoreException 
	{
		OracleResultSet rs = null;
		try 
		{
			this.getBindingsStatement().setNUMBER(1, parent_node);
			this.getBindingsStatement.execute();
			rs = (OracleResultSet) this.getBindingsStatement.getResultSet();
			while (rs.next()) 
			{
				bindings.addElement
				(
					new NamespaceBinding
					(
						parent_node, 
						rs.getNUMBER(1), 
						rs.getString(2), 
						rs.getNUMBER(3)
					).
					binding()
				);
			}
		} 
		catch (SQLException e) 
		{
			sql_error(e);
		} 
		finally 
		{
			close(rs);
		}
		return bindings.elements();
	}

	/**
	 * Loads a reference in two queries. The inode row sets class name, factory, factory location,
	 * is_context and shared, and a missing row throws. The address rows, in ref_seq order, are
	 * then turned into StringRefAddr or BinaryRefAddr objects. An unknown ref_kind throws before
	 * reference.initialize(addrs) runs, so the reference keeps only its class data.
	 */
	void load_reference(SessionReference reference) throws PersistentStoreException 
	{
		OracleResultSet rs = null;
		try
		{
			Vector addrs = new Vector();
			
			this.getReferenceStatement().setNUMBER(1, reference.node);
			this.getReferenceStatement.execute();
			rs = (OracleResultSet) this.getReferenceStatement.getResultSet();

			if(rs.next()) 
			{
				reference.initialize(rs.getString(1), 
									 rs.getString(2), 
									 rs.getString(3), 
									 rs.getBoolean(4), 
									 rs.getBoolean(5));
			} 
			else 
			{
				throw new PersistentStoreException("Reference data does not exist!");
			}
			// The first result set must be closed here because rs is reassigned next and finally
			// closes only the last one.
			close(rs);

			this.getReferenceAddrsStatement().setNUMBER(1, reference.node);
			this.getReferenceAddrsStatement.execute();
			rs = (OracleResultSet) this.getReferenceAddrsStatement.getResultSet();
			while (rs.next())
			{
				if(rs.getNUMBER(1).equals(STRING_ADDR)) 
				{
					addrs.addElement
					(
						new StringRefAddr
						(
							rs.getString(2), 
							rs.getString(3)
						)
					);
				} 
				else 
				{
					if (rs.getNUMBER(1).equals(BINARY_ADDR))
					{
						addrs.addElement(new BinaryRefAddr(rs.getString(2), rs.getBytes(4)));
					} 
					else 
					{
						throw new PersistentStoreException("Unknown reference address type");
					}
				}
			}
			reference.initialize(addrs);
		} 
		catch(SQLException e) 
		{
			sql_error(e);
		}
		finally
		{
			close(rs);
		}
	}

	/**
	 * Resolves a schema number through the session realm, which must be a DbmsRealm. Any
	 * exception, including a failed cast, is wrapped in PersistentStoreException with the original
	 * exception set as its root cause.
	 */
	static UniqueIdUser lookup_user(int owner) throws PersistentStoreException 
	{
		try 
		{
			return DbmsRealm.class.cast
				   (
				   	SessionStorable.sessionRealm).
				   	getUser(owner
				   ); 
		} 
		catch(Exception e) 
		{
			PersistentStoreException ex = new PersistentStoreException("Unable to retrieve owner");
			ex.setRootCause(e);
			throw ex;
		}
	}

	/**
	 * Repoints an existing name through sns_context.relink, passing parent, id, the literal "."
	 * and the new child. Unlike bind, every SQL error goes to sql_error.
	 */
	void rebind(NamespaceBinding binding) throws PersistentStoreException 
	{
		OracleCallableStatement cstmt = null;
		try 
		{
			cstmt = 
				(OracleCallableStatement) con.prepareCall("begin sns_context.relink(:1, :2, :3, :4); end;");
			cstmt.setNUMBER(1, binding.parent);
			cstmt.setString(2, binding.id);
			cstmt.setString(3, ".");
			cstmt.setNUMBER(4, binding.child);
			cstmt.execute();
		} 
		catch(SQLException e) 
		{
			sql_error(e);
		} 
		finally 
		{
			close(cstmt);
		}
	}

	/**
	 * Same insert, select and stream sequence as create_attribute, but the select lacks "for
	 * update". An existing row makes the insert fail, and code ERROR_ALREADY_EXIST becomes
	 * NameAlreadyBoundException.
	 */
	void replace_attribute(NUMBER node, String id, byte[] data) throws NamingException 
	{
		OraclePreparedStatement stmt = null;
		OutputStream out = null;
		ResultSet rs = null;
		try 
		{
			Object lob = null;
			stmt = 
				(OraclePreparedStatement)con.
				prepareStatement("insert into sns$attributes$ (node, id, data) values (:1, :2, empty_blob())");
			stmt.setNUMBER(1, node);
			stmt.setString(2, id);
			stmt.execute();
			// Closes the insert statement before stmt is reused for the select.
			close(stmt);
				
			stmt = 
				(OraclePreparedStatement)con.prepareStatement("select data from sns$attributes$ where node = :1 and id = :2");
			stmt.setNUMBER(1, node);
			stmt.setString(2, id);
			stmt.executeQuery();
			rs = stmt.getResultSet();
			if(rs.next()) 
			{
				lob = (BLOB)rs.getObject(1);
				out = ((BLOB)lob).getBinaryOutputStream();
				out.write(data);
				out.flush();
				out.close();
			} 
			else 
			{
				throw new SQLException("Unable to retrive temporary blob");
			}
		}
		catch (IOException ioe) 
		{
			throw new PersistentStoreException(NamespaceErrors.msg("IO_EXCEPTION_WRITING_BLOB", ioe.getMessage()));
		}
		catch(SQLException e)
		{
			if(e.getErrorCode() == ERROR_ALREADY_EXIST) 
			{
				throw new NameAlreadyBoundException(NamespaceErrors.msg("ALREADY_BOUND", id));
			} 
			else
			{
				sql_error(e);
			}
		}
		finally 
		{
			close(stmt);
			close(out);
			close(rs);
		}
	}

	/**
	 * Registers the end-of-call callback at most once until act() clears the flag.
	 * UnsatisfiedLinkError from the registry is ignored and the flag stays true. In that case
	 * act() is not called back, so the cached statements remain open across calls.
	 */
	private void set()
	{
		if(this.set) 
		{
			return;
		}
		this.set = true;
		try 
		{
			EndOfCallRegistry.registerCallback(this);
		} 
		catch (UnsatisfiedLinkError ule){}
	}
	
	/**
	 * Replaces the connection used from now on. Statements already cached stay tied to the
	 * connection they were prepared on until act() clears them.
	 */
	protected void set_connection(Connection con)
	{
		this.con = con;
	}

	/**
	 * Maps each user to its owner number and replaces the node's EXECUTE list.
	 */
	void set_execute_rights(NUMBER node, UniqueIdUser[] rights) throws PersistentStoreException 
	{
		int[] schemas = new int[rights.length];
		for(int i = 0; i < rights.length; i++) 
		{
			schemas[i] = rights[i].ownerNumber();
		}
		this.set_rights(node, EXECUTE, schemas);
	}

	/**
	 * Does nothing for a null owner. The node is bound as a long rather than a NUMBER.
	 */
	void set_owner(long node, UniqueIdUser owner) throws PersistentStoreException 
	{
		PreparedStatement pstmt = null;
		if (owner == null) return;
		ResultSet rs = null;
		try 
		{
			pstmt = con.prepareStatement("update sns$inode$ set owner = ? where node = ?");
			pstmt.setInt(1, owner.ownerNumber());
			pstmt.setLong(2, node);
			pstmt.execute();
		} 
		catch (SQLException e) 
		{
			sql_error(e);
		} 
		finally 
		{
			close(pstmt);
			close(rs);
		}
	}

	/**
	 * Maps each user to its owner number and replaces the node's READ list.
	 */
	void set_read_rights(NUMBER node, UniqueIdUser[] rights) throws PersistentStoreException 
	{
		int[] schemas = new int[rights.length];
		for(int i = 0; i < rights.length; i++) 
		{
			schemas[i] = rights[i].ownerNumber();
		}
		this.set_rights(node, READ, schemas);
	}

	/**
	 * Replaces the whole list for one permission type: all rows for node and type are deleted,
	 * then each schema is inserted. Entries of -1 are skipped, e.g. {3, -1, 8} inserts 3 and 8,
	 * and an empty array just clears the list. Nothing is committed here.
	 */
	private void set_rights(NUMBER node, NUMBER type, int[] rights) throws PersistentStoreException 
	{
		OraclePreparedStatement pstmt = null;
		try 
		{
			pstmt = 
				(OraclePreparedStatement) con.
				prepareStatement("delete from sns$permissions$ where node = :1 and type = :2");
			pstmt.setNUMBER(1, node);
			pstmt.setNUMBER(2, type);
			pstmt.execute();
			
			close(pstmt);
			
			pstmt = 
				(OraclePreparedStatement) con.
				prepareStatement("insert into sns$permissions$ (node, schema, type) values (:1, :2, :3)");
			for (int i = 0; i < rights.length; i++) 
			{
				if (rights[i] == -1) continue;
				pstmt.setNUMBER(1, node);
				pstmt.setInt(2, rights[i]);
				pstmt.setNUMBER(3, type);
				pstmt.execute();
			}
		} 
		catch (SQLException e) 
		{
			sql_error(e);
		} 
		finally 
		{
			close(pstmt);
		}
	}

	/**
	 * Maps each user to its owner number and replaces the node's WRITE list.
	 */
	void set_write_rights(NUMBER node, UniqueIdUser[] rights) throws PersistentStoreException 
	{
		int[] schemas = new int[rights.length];
		for(int i = 0; i < rights.length; i++) 
		{
			schemas[i] = rights[i].ownerNumber();
		}
		this.set_rights(node, WRITE, schemas);
	}

	/**
	 * Prints the stack trace, then always throws PersistentStoreException with the SQL message.
	 * That is why the fallback returns after its callers' catch blocks are never reached.
	 */
	void sql_error(SQLException sqle) throws PersistentStoreException 
	{
		sqle.printStackTrace();
		throw new PersistentStoreException(NamespaceErrors.msg("SQL_EXCEPTION",  sqle.getMessage()));
	}

	/**
	 * Removes the name through sns_context.unlink. Every SQL error goes to sql_error.
	 */
	void unbind(NUMBER parent_node, String id) throws PersistentStoreException 
	{
		OracleCallableStatement cstmt = null;
		try 
		{
			cstmt = (OracleCallableStatement) con.prepareCall("begin sns_context.unlink(:1, :2); end;");
			cstmt.setNUMBER(1, parent_node);
			cstmt.setString(2, id);
			cstmt.execute();
		} 
		catch(SQLException e) 
		{
			sql_error(e);
		} 
		finally 
		{
			close(cstmt);
		}
	}

	/**
	 * Overwrites an existing attribute: the update resets data to empty_blob(), then the row is
	 * read back and data is streamed into its BLOB. If no row matches, the update changes nothing
	 * without error and the select finds no row. The SQLException thrown then has code 0, equal to
	 * ERROR_NOT_EXIST, so the caller gets NameNotFoundException.
	 */
	void update_attribute(long node, String id, byte[] data) throws NamingException 
	{
		PreparedStatement stmt = null;
		CallableStatement cstmt = null;
		OutputStream out = null;
		ResultSet rs = null;
		try 
		{
			Object lob = null;
			stmt = con.prepareStatement("update sns$attributes$ set data = empty_blob() where node = :1 and id = :2");
			stmt.setLong(1, node);
			stmt.setString(2, id);
			stmt.execute();
			// The update statement is closed before stmt is reused for the select.
			close(stmt);
				
			stmt = con.prepareStatement("select data from sns$attributes$ where node = :1 and id = :2");
			stmt.setLong(1, node);
			stmt.setString(2, id);
			stmt.executeQuery();
			rs = stmt.getResultSet();
			if(rs.next()) 
			{
				lob = (BLOB)rs.getObject(1);
				out = ((BLOB)lob).getBinaryOutputStream();
				out.write(data);
				out.flush();
				out.close();
			} 
			else 
			{
				throw new SQLException("Unable to retrive temporary blob");
			}
		}
		catch (IOException ioe) 
		{
			throw new PersistentStoreException(NamespaceErrors.msg("IO_EXCEPTION_WRITING_BLOB", ioe.getMessage()));
		}
		catch(SQLException e)
		{
			if(e.getErrorCode() == ERROR_NOT_EXIST) 
			{
				throw new NameNotFoundException(NamespaceErrors.msg("NOT_BOUND", id));
			} 
			else 
			{
				sql_error(e);
			}
		}
		finally 
		{
			close(stmt);
			close(cstmt);
			close(out);
			close(rs);
		}
	}
	
	/**
	 * Same steps and error mapping as the long overload, with the node bound as a NUMBER.
	 */
	void update_attribute(NUMBER node, String id, byte[] data) throws NamingException 
	{
		OraclePreparedStatement stmt = null;
		OutputStream out = null;
		ResultSet rs = null;
		try 
		{
			Object lob = null;
			stmt = 
				(OraclePreparedStatement) con.
				prepareStatement("update sns$attributes$ set data = empty_blob() where node = :1 and id = :2");
			stmt.setNUMBER(1, node);
			stmt.setString(2, id);
			stmt.execute();
			close(stmt);
				
			stmt = 
				(OraclePreparedStatement) con.
				prepareStatement("select data from sns$attributes$ where node = :1 and id = :2");
			stmt.setNUMBER(1, node);
			stmt.setString(2, id);
			stmt.executeQuery();
			rs = stmt.getResultSet();
			if(rs.next()) 
			{
				lob = (BLOB) rs.getObject(1);
				out = ((BLOB)lob).getBinaryOutputStream();
				out.write(data);
				out.flush();
				out.close();
			} 
			else 
			{
				throw new SQLException("Unable to retrive temporary blob");
			}
		}
		catch (IOException ioe) 
		{
			throw new PersistentStoreException(NamespaceErrors.msg("IO_EXCEPTION_WRITING_BLOB", ioe.getMessage()));
		}
		catch(SQLException e)
		{
			if(e.getErrorCode() == ERROR_NOT_EXIST) 
			{
				throw new NameNotFoundException(NamespaceErrors.msg("NOT_BOUND", id));
			} 
			else 
			{
				sql_error(e);
			}
		}
		finally 
		{
			close(stmt);
			close(out);
			close(rs);
		}
	}
	
	/**
	 * Stamps last_modified with the database's sysdate, so the time comes from the database clock.
	 * The new value also makes get_shared_object stop matching cache rows recorded under the old
	 * value.
	 */
	void update_last_modified(NUMBER node) throws PersistentStoreException 
	{
		OraclePreparedStatement pstmt = null;
		ResultSet rs = null;
		try 
		{
			pstmt = (OraclePreparedStatement)
					con.prepareStatement("update sns$inode$ set last_modified = sysdate where node = :1");
			pstmt.setNUMBER(1, node);
			pstmt.execute();
		} 
		catch (SQLException e) 
		{
			sql_error(e);
		} 
		finally 
		{
			close(pstmt);
			close(rs);
		}
	}
	
	/**
	 * Rewrites a reference. The inode columns are updated, every address row for the node is
	 * deleted, and the addresses are reinserted in enumeration order with ref_seq 0, 1, 2 and so
	 * on, which load_reference's order by restores. For example, a StringRefAddr then a
	 * BinaryRefAddr give rows (0, STRING_ADDR, type, string, null) and (1, BINARY_ADDR, type,
	 * null, bytes). An unsupported element throws after earlier rows are inserted, leaving those
	 * rows to the caller's transaction.
	 */
	void update_reference(NUMBER node, 
						  String className,
						  Vector addrs,
						  String classFactory,
						  String classFactoryLocation,
						  boolean isContext,
						  boolean shared) throws PersistentStoreException
	{
		OraclePreparedStatement pstmt = null;
		ResultSet rs = null;
		try 
		{
			pstmt = 
				(OraclePreparedStatement) con.
				prepareStatement("update sns$inode$ set class_name = :1, class_factory = :2, class_factory_location = :3, is_context = :4, shared = :5 where node = :6");
			// Parameters can be bound in any order, so node is bound to placeholder 6 first.
			pstmt.setNUMBER(6, node);
			pstmt.setString(1, className);
			pstmt.setString(2, classFactory);
			pstmt.setString(3, classFactoryLocation);
			pstmt.setBoolean(4, isContext);
			pstmt.setBoolean(5, shared);
			pstmt.execute();
			
			close(pstmt);
			
			pstmt =
				(OraclePreparedStatement) con.
				prepareStatement("delete from sns$refaddr$ where node = :1");
			pstmt.setNUMBER(1, node);
			pstmt.execute();
			
			close(pstmt);
			
			if(addrs.size() != 0)
			{
				Enumeration addr_data = addrs.elements();
				pstmt = 
					(OraclePreparedStatement) con.
					prepareStatement("insert into sns$refaddr$ (node, ref_seq, ref_kind, ref_type, ref_string, ref_bytes) values (:1, :2, :3, :4, :5, :6)");
				// The node is bound once outside the loop, because JDBC parameter values stay set
				// across executions until they are changed or cleared.
				pstmt.setNUMBER(1, node);
				int i = 0;
				Object next = null;
				while(addr_data.hasMoreElements())
				{
					next = addr_data.nextElement();
					pstmt.setInt(2, i);
					// Each branch sets all of placeholders 3 to 6, and the unused column gets an
					// explicit null. No value from the previous element can carry over.
					try
					{
						StringRefAddr refAddr = (StringRefAddr) next;
						pstmt.setNUMBER(3, STRING_ADDR);
						pstmt.setString(4, refAddr.getType());
						pstmt.setString(5, (String) refAddr.getContent());
						pstmt.setBytes(6, (byte[]) null);
					} 
					catch(ClassCastException cce) 
					{
						try 
						{
							BinaryRefAddr refAddr = (BinaryRefAddr) next;
							pstmt.setNUMBER(3, BINARY_ADDR);
							pstmt.setString(4, refAddr.getType());
							pstmt.setString(5, (String) null);
							pstmt.setBytes(6, (byte[]) refAddr.getContent());
						} 
						catch(ClassCastException cce2)
						{
							throw new PersistentStoreException("Invalid reference address type: " + next.getClass().getName());
						}
					}
					pstmt.execute();
					++i;
				}
			}
		} 
		catch (SQLException e) 
		{
			sql_error(e);
		} 
		finally 
		{
			close(pstmt);
			close(rs);
		}
	}

	/**
	 * Updates only the shared flag, which load_reference and get_shared read back.
	 */
	void update_shared(NUMBER node, boolean shared) throws PersistentStoreException 
	{
		OraclePreparedStatement pstmt = null;
		ResultSet rs = null;
		try 
		{
			pstmt = 
				(OraclePreparedStatement) con.
				prepareStatement("update sns$inode$ set shared = :1 where node = :2");
			pstmt.setNUMBER(2, node);
			pstmt.setBoolean(1, shared);
			pstmt.execute();
		} 
		catch (SQLException e) 
		{
			sql_error(e);
		} 
		finally 
		{
			close(pstmt);
			close(rs);
		}
	}
	
	// runs code under a pushed current schema
	private static class GOD extends CurrentSchemaManager 
	{
		GOD() 
		{
			super();
		}
		/**
		 * Passes back the value that push returned, as a check that pops match pushes.
		 */
		void pop(int sanityCheck) 
		{
			this.__popSchema(sanityCheck);
		}
		/**
		 * Makes ownerNumber the current schema and returns a token. The token must be handed to
		 * pop afterwards, as dereference_object does in its finally block.
		 */
		int push(int ownerNumber) 
		{
			return this.__pushSchema(ownerNumber);
		}
	}
	
}
