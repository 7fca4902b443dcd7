package oracle.aurora.util;

import java.io.IOException;
import java.io.Writer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import oracle.aurora.memoryManager.Callback;
import oracle.aurora.memoryManager.EndOfCallRegistry;

/**
   <P><B><I>(VM) - The database connection used must by the connection for thecall. See the examples to get a table writer using the default connection.</I></B></P>
   <P><B><I>TableWriter</I></B> implements <B>Writer</B> and writes
   the contents to an Oracle table.  This <B>Writer</B> is very
   useful when used with a <B>PrintWriter</B>.</P>
   <P>Examples:</P>
   <P>To create a TableWriter on the default connection.
   <pre>
    Writer out = new TableWriter(new oracle.jdbc.driver.OracleDriver().defaultConnection(),
                               tablename);
   </pre>

   <P>To create a TableWriter and then create a PrintWriter on top of it.
      <pre>
    Writer       w  = new TableWriter(new oracle.jdbc.driver.OracleDriver().defaultConnection(),
                                   tablename);
    PrintWriter  pw = new PrintWriter( w );
   </pre>
   </P>
**/
public class TableWriter 
	extends Writer implements Callback 
{
	/**
	 * Characters written but not yet inserted. Cleared only after a flush has committed, so a
	 * failed flush keeps them.
	 */
	private StringBuffer    buffer 		= new StringBuffer();
	
	/**
	   number of buffered characters that triggers a flush.
	*/
	private int	bufferLength;
	private	int 			width 		= 30;
	/**
	 * Row number of the next insert. It keeps counting across flushes, so one writer's rows read
	 * 1, 2, 3 ... in write order.
	 */
	private	int 			lineNumber	= 1;
	private	Connection		connection	;
	private	String			tableName   ;
	private	boolean			closed		;
	/**
	 * Stays -1 if the sequence query in init fails, because that error is swallowed; rows are then
	 * inserted with id -1.
	 */
	private	long			id			= -1;
	private	PreparedStatement	insertStatement;
	/**
	 * Matches the varchar2(4000) text column made by create; no inserted row carries more
	 * characters than this.
	 */
	protected	static	int	TABLE_WIDTH			= 4000;
	
	/**
	   <P>You can create a <B><I>TableWriter</I></B> with the given 
	   table name.  This constructor uses the 
	   default connection and flushes on every write.</P>
	   @param	tableName		name of the table.
	*/
	public TableWriter( String tableName )
		throws IOException
	{
		// A null connection makes init use the default connection; bufferLength 0 flushes on every
		// write.
		this( null, tableName, 0 );
	}
	
	/**
	   <P>You can create a <B><I>TableWriter</I></B> with the given 
	   table name.  This constructor uses the 
	   default connection and flushes once the buffer holds the specified
	   number of characters.</P>
	   @param	tableName		name of the table.
	   @param	bufferLength		number of buffered characters that triggers a flush.
	*/
	public TableWriter( String tableName, int bufferLength )
		throws IOException
	{
		this( null, tableName, bufferLength );
	}
	
	/**
	   <P>You can create a <B><I>TableWriter</I></B> with the given 
	   connection and table name.
	   The connection allows the called used to determine if the same
	   connection to be used.</P>
	   @param	connection		JDBC connection object.
	   @param	tableName		name of the table.
	*/
	public TableWriter( Connection connection, String tableName )
		throws IOException
	{
		try
		{
			// This init never sets bufferLength, so it stays 0 and every write flushes.
			init( connection, tableName );
		}
		catch( SQLException e )
		{
			throw convert(e);
		}
	}
	
	/**
	   <P>You can create a <B><I>TableWriter</I></B> with the given 
	   connection and table name.
	   The connection allows the called used to determine if the same
	   connection to be used.
	   The bufferlength is the number of characters cached from calls to write
	   before they are flushed to the table.</P>
	   @param	connection		JDBC connection.
	   @param	tableName		name of the table.
	   @param	bufferLength		number of buffered characters that triggers a flush.
	*/
	public TableWriter( Connection connection, String tableName, int bufferLength )
		throws IOException
	{
		try
		{
			init( connection, tableName, bufferLength );
		}
		catch( SQLException e )
		{
			throw convert(e);
		}		
	}
	
	/**
	   <P>Registered callback.</P>
	   @param obj provided by us when callback was registered.
	*/
	public void act( Object obj ) 
	{
		if( insertStatement == null )
			return;
		try
		{
			insertStatement.close();
		}
		catch( SQLException e )
		{}
		insertStatement = null;
	}
	
	private void checkClosed( ) throws IOException
	{
		if( closed )
		{
			throw new IOException( new StringBuffer( "TableWriter(").append(tableName).append(") previously closed.").toString() );
		}
	}
	
	/**
	   <P>Can be called several times but the action only happens once.</P>
	   @throws	java.io.IOException		if flushing or committing fails.
	*/
    public void close()
    	throws IOException
    {
    	// flush must run before the statement is closed, since it inserts through it. If flush or
    	// commit throws, closed stays false and a later close tries again.
    	if( ! closed ){
		   	flush();
   			try{
   				if (insertStatement!=null){
   					insertStatement.close();
		   			insertStatement = null;
   				}
   			    connection.commit();
	    	}
    		catch (SQLException ex)
    		{
    		    throw convert(ex);
    		}	
    }
    	closed	= true;
    }
    
    /**
     * Prints the stack trace; the IOException carries only the SQLException's text, not the
     * exception itself.
     */
    private static IOException convert( SQLException ex )
    {
		ex.printStackTrace();
    	return	new IOException(new StringBuffer( "converted SQLException ").append(ex).toString());
    }
    
    /**
       <P>Create the table in the database.  Two objects will be created:
       someTable and someTable_ID with appropriate fields.</P>
       @param	tableName		name of the table.
       @throws	java.io.IOException		if the table or sequence cannot be created.
    */
	public static void create( String tableName ) 
		throws IOException 
	{
		try
		{
			create( new oracle.jdbc.driver.OracleDriver().defaultConnection(), tableName );
		}
		catch( SQLException ex )
		{
			throw convert( ex );
		}
	}
	
    /**
       <P>Create the table in the database.</P>
       <P>Two objects will be created:
       someTable and someTable_ID with appropriate fields.  Note if an exception is thrown it means
       table exists or a more serious problem occurred.</P>
       @param	tableName		name of the table.
       @throws	java.sql.SQLException		if the table or sequence cannot be created.
    */
    public static void create( Connection connection, String tableName )
    	throws SQLException
    {
   		// If creating the table fails, the sequence is not attempted.
   		Statement stmt;
    	stmt	= connection.createStatement();
    	try
    	{
    		stmt.execute( new StringBuffer("create table ").append(tableName).append(" ( id number, line number, text varchar2(4000) )").toString() );
    		stmt.execute( new StringBuffer ("create sequence ").append(sequenceName(tableName)).toString() );
    	}
    	finally{
    		stmt.close();
    	}
    }
    
    /**
       <P>Delete a table from the database.</P>
       <P>Two objects will be attempted to be deleted:
       someTable and someTable_ID.</P>
       @param	tableName		name of the table.
       @throws	java.io.IOException		if no statement can be created.
    */
	public static void delete( String tableName ) 
		throws IOException 
	{
		try
		{
			delete( new oracle.jdbc.driver.OracleDriver().defaultConnection(), tableName );
		}
		catch( SQLException ex )
		{
			throw convert( ex );
		}
	}
    
    /**
       <P>Delete a table from the database.</P>
       <P>Two objects will be attempted to be deleted:
       someTable and someTable_ID.  Failures to drop either object are ignored.</P>
       @param	tableName		name of the table.
       @throws	java.sql.SQLException		if no statement can be created.
    */
    public static void delete( Connection connection, String tableName )
    	throws SQLException
    {
   		Statement stmt	= null;
   		try{
    		stmt	= connection.createStatement();
	    	// Each drop is tried on its own, so a missing table does not stop the sequence from
	    	// being dropped.
	    	try{
	    		stmt.execute( new StringBuffer("drop table ").append(tableName).toString() );
	    	}
	    	catch (SQLException ex ){
	    	}
	    	try{
	    		stmt.execute( new StringBuffer ("drop sequence ").append(sequenceName(tableName)).toString() );
	    	}
	    	catch (SQLException ex ){
	    	}
   		}
   		finally{
   			if( stmt != null )
   				stmt.close();
   		}
    }
    
    private	void ensureInsertStatement()
    	throws SQLException
    {
    	// Prepared once per writer and reused by every flush. The id is bound here only, since it
    	// is fixed for the writer.
    	if( insertStatement != null )
    		return;
    	String insertCommand	= new StringBuffer ("insert into ").append(tableName).append(" ( id, line, text ) ").append("values ( :1, :2, :3 ) ").toString();
    	insertStatement 			= connection.prepareStatement( insertCommand );

    	insertStatement.setLong( 1, id );
		try
		{
			// Registering lets act close the statement at end of call; where the registry's native
			// code cannot be linked, the writer runs without it.
			EndOfCallRegistry.registerCallback( this );
		}
		catch( UnsatisfiedLinkError e )
		{
			
		}
    }
    
    /**
       <P>Flush the contents to the database.</P>
       @throws	java.io.IOException		if the writer is closed or the insert fails.
    */
    public void flush()
    	throws IOException
    {
    	// Example with width 4000 and 9500 buffered characters: rows of 4000, 4000 and 1500,
    	// numbered n, n+1, n+2. An empty buffer inserts nothing but still prepares the statement
    	// and commits.
    	checkClosed();
    	int	pos				= 0;
    	int	inputLength		= buffer.length();
    	
    	try
    	{
    		ensureInsertStatement();
    		for( int	line = 0; line < inputLength / TABLE_WIDTH; line++ )
    		{
    			insertStatement.setInt(2, lineNumber );
    			insertStatement.setString( 3, buffer.substring(pos, pos+TABLE_WIDTH) );
        		insertStatement.execute();
    			pos	+= TABLE_WIDTH;
				lineNumber++;
    		}
    		// Only a non-empty remainder gets a row, so a buffer that is an exact multiple of the
    		// width adds no empty row.
    		if( (inputLength % TABLE_WIDTH) > 0 )
    		{
    			insertStatement.setInt(2, lineNumber );
    			insertStatement.setString( 3, buffer.substring(pos) );
        		insertStatement.execute();
        		lineNumber++;
    		}
		    connection.commit();
		    buffer.setLength(0);
    	}
    	catch( SQLException ex )
    	{
    		throw convert(ex);
    	}
    }
    
	/**
	 * The sequence value becomes the id that tells this writer's rows apart from others in the
	 * same table. A failed query leaves id at -1.
	 */
	private	void init( Connection conn, String tableName )
		throws SQLException
	{
		closed				= false;
		this.tableName		= tableName;
		if( conn == null )
			conn	= new oracle.jdbc.driver.OracleDriver().defaultConnection();
		this.connection = conn;
		if( this.connection == null )
			this.connection = new oracle.jdbc.driver.OracleDriver().defaultConnection();
		Statement stmt = null;
		try
		{
			stmt	= connection.createStatement();
			// nextval is read as an int, so values beyond int range do not fit.
			ResultSet r = stmt.executeQuery( new StringBuffer( "select " ).append(sequenceName(tableName)).append(".nextval ").append( " from dual").toString() );
			r.next();
			id	= r.getInt(1);
		}
		catch( SQLException e )
		{
			
		}
		finally
		{
			if( stmt != null )
				stmt.close();
		}
	}
	
	private	void init( Connection conn, String tableName, int bufferLength )
		throws SQLException
	{
		closed				= false;
		this.tableName		= tableName;
		this.bufferLength	= bufferLength;
		if( conn == null )
			conn	= new oracle.jdbc.driver.OracleDriver().defaultConnection();
		this.connection = conn;
		Statement stmt = null;
		try
		{
			stmt	= connection.createStatement();
			ResultSet r = stmt.executeQuery( new StringBuffer("select ").append(sequenceName(tableName)).append(".nextval ").append(" from dual").toString() );
			r.next();
			id	= r.getInt(1);
		}
		catch( SQLException e )
		{
			
		}
		finally
		{
			if( stmt != null )
				stmt.close();
		}
	}
	
	/**
	 * Examples: LOG becomes LOG_ID; a quoted "Log" becomes "Log_ID", keeping the suffix inside the
	 * quotes. An empty name gives _ID.
	 */
	private static String sequenceName(String tableName)
	{
		boolean	quoted	= tableName.length() > 0 && tableName.charAt(tableName.length()-1) == '\"';
		String	result;
		if( quoted ){
			result	= new StringBuffer(tableName.substring(0, tableName.length()-1)).append("_ID\"").toString();
		}
		else{
			result	= new StringBuffer(tableName).append("_ID").toString();
		}
		return	result;
	}
	
    /**
       Returns a printable version of the TableWriter.
    */
    public String toString() { 
    	return new StringBuffer().append(super.toString()).append('(').append(tableName).append(')').toString();
    }
    
    /**
      <P>Write cbuf[off] through cbuf[off+len-1] to the buffer of this
      writer.<P>
      <P>If the buffer reaches the buffer length then its contents will be
      written to the database and the buffer is cleared.</P>
      @param cbuf the array of characters.
      @param off the offset to start in the array cbuf.
      @param len the length to output.
      @throws IOException if the writer is closed or the flush fails.
    */
    public void write( char cbuf[], int off, int len ) 
    	throws IOException 
    {
    	checkClosed();
       	buffer.append( cbuf, off, len );
		// flush sends the whole buffer, so one large write goes out in a single flush, split into
		// TABLE_WIDTH rows.
		if( buffer.length() >= bufferLength )
		{
			flush();
        }
	}
}
