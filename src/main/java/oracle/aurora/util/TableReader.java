package oracle.aurora.util;

import java.io.IOException;
import java.io.Reader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
   <P><B><I>TableReader</I></B> implements <B>Reader</B> and reads back
   what <B>TableWriter</B>s wrote to a table: the text of its rows, the
   writers in the order of their ids, and each writer's rows in line order.</P>
**/
public class TableReader
	extends Reader
{
	private	Statement	statement;
	private	ResultSet	rows;
	private	String		row		= "";
	private	int			pos;

	/**
	   <P>You can create a <B><I>TableReader</I></B> with the given
	   connection and table name.</P>
	   @param	connection		JDBC connection object.
	   @param	tableName		name of the table.
	   @throws	java.sql.SQLException		if the table cannot be read.
	*/
	public TableReader( Connection connection, String tableName )
		throws SQLException
	{
		statement	= connection.createStatement();
		rows		= statement.executeQuery( new StringBuffer("select text from ").append(tableName).append(" order by id, line").toString() );
	}

	public int read( char cbuf[], int off, int len )
		throws IOException
	{
		if( statement == null )
			throw new IOException( "TableReader previously closed." );
		try
		{
			while( pos == row.length() )
			{
				if( ! rows.next() )
					return -1;
				row	= rows.getString(1);
				pos	= 0;
			}
		}
		catch( SQLException ex )
		{
			throw new IOException( new StringBuffer( "converted SQLException " ).append(ex).toString() );
		}
		int	n	= Math.min( len, row.length() - pos );
		row.getChars( pos, pos + n, cbuf, off );
		pos	+= n;
		return n;
	}

	public void close()
		throws IOException
	{
		if( statement == null )
			return;
		try
		{
			statement.close();
			statement	= null;
		}
		catch( SQLException ex )
		{
			throw new IOException( new StringBuffer( "converted SQLException " ).append(ex).toString() );
		}
	}
}
