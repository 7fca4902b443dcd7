package oracle.aurora.net;

import java.net.BindException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import oracle.jdbc.driver.OracleDriver;

public final class DynamicRegistration 
{		
    /**
     * Bit flags that are ORed together into the options argument. The result is passed to the
     * native registration and also stored in the OPTIONS column.
     */
    static public final int DR_USE_SSL   =  0x1;
    static public final int DR_USE_NS    =  0x2;
    static public final int DR_USE_ASYNC =  0x4;

    /**
     * The primary key on (INET_ADDRESS, PORT) makes a second registration of the same address and
     * port fail at insert with SQLException.
     */
    private final static String CREATE_TABLE_STATEMENT = 
	"CREATE TABLE AURORA$DYN$REG " +
	"(INET_ADDRESS VARCHAR2(1000)," +
	 "PORT NUMBER, " +
         "LISTENER VARCHAR2(2000), " +
	 "HANDLE NUMBER, " +
         "PRESENTATION VARCHAR2(256), " +
         "OPTIONS NUMBER, " +
         "CONSTRAINT "+
	 "PK_AURORA$DYN$REG PRIMARY KEY (INET_ADDRESS, PORT) " +
	 ")";

    /**
     * The placeholders are bound by position. In this column list PRESENTATION is third and
     * LISTENER fourth, which differs from the table order.
     */
    private final static String INSERT_STATEMENT = 
	"INSERT INTO AURORA$DYN$REG (INET_ADDRESS, PORT, PRESENTATION, LISTENER, OPTIONS, HANDLE) values (:1, :2, :3, :4, :5, :6)";

    // create the SQL configuration entry for the Dispatcher: its table, unless it exists
    static public void createSQLConfiguration() {
	try {
	    PreparedStatement stmt = getConnection().prepareStatement(
		"SELECT COUNT(*) FROM USER_TABLES WHERE TABLE_NAME = :1");
	    stmt.setString(1, "AURORA$DYN$REG");
	    ResultSet rs = stmt.executeQuery();
	    rs.next();
	    boolean exists = rs.getInt(1) > 0;
	    stmt.close();
	    if (!exists)
		createTable();
	} catch (SQLException e) {
	    throw new IllegalStateException("Cannot create the dispatcher table: " + e.getMessage());
	}
    }

    // create the dispatcher table
    static public void createTable() throws SQLException
    {
	Connection con = getConnection();
	Statement stmt = con.createStatement();
	
	stmt.execute(CREATE_TABLE_STATEMENT);		  

	stmt.close();

    }

    // connect to the default connection
    private static Connection getConnection() throws SQLException
    {
	return new OracleDriver().defaultConnection();
    }
  

    // determine the usage status of a specific endpoint
    public int getEndpointStatus(int epn)
    {	
	return getEpStatus_(epn); 
    }  
	
    private native int getEpStatus_(int epn); 

    // do the registration
    public static void registerEndpoint(String hostname,
					short port,
					String presentation,
                                        String listener,
					int options)
	throws java.net.UnknownHostException, SQLException, java.net.BindException
    {
	
	// Native registration happens before the insert. If the insert or commit fails, the endpoint
	// is unregistered again, so no endpoint stays registered without its row.
	int epHandle = registerEp(hostname, port, presentation, listener, options);
	
	Connection con = getConnection();
	PreparedStatement stmt = con.prepareStatement(INSERT_STATEMENT);
	stmt.setString(1, hostname);
	// port is a short, so only values from 0 to 32767 arrive here as non-negative numbers.
	stmt.setInt(2, port);
	stmt.setString(3, presentation);
	stmt.setString(4, listener);
	stmt.setInt(5, options);
	stmt.setInt(6, epHandle);
	try
	{
	    stmt.execute();

	    // The row is committed here so other sessions can see the registration.
	    con.commit();
	}
	catch(SQLException e)
	{
	    new DynamicRegistration().unregisterEndpoint(epHandle, 0);
	    throw e;
	}
	try
	{
	    stmt.close();
	} 
	catch(SQLException e)
	{
	}
    }


    // do the registration
    public static void registerEndpoint(InetAddress address,
					short port,
					String presentation,
                                        String listener,
					int options)
	throws SQLException, java.net.BindException
    {
	try
	{
	    // Passing the literal address text means getByName parses it instead of performing a name
	    // lookup.
	    registerEndpoint(address.getHostAddress(), port, presentation, listener, options);
	}
	catch(java.net.UnknownHostException e)
	{
	    // a literal address always resolves
	}
    }


    // do the registration into the server
    private int registerEp(String hostname, 
			   short port, 					
			   int presentation, 
			   String listener, 
			   int options)
	throws java.net.UnknownHostException, java.net.BindException
    {
	/* throws an UnknownHostException if interface is not a non
	   zero length string or an ip address */
	/* may throw a security exception */

	int handle;

	// Throws UnknownHostException when the hostname cannot be resolved.
	InetAddress address = InetAddress.getByName(hostname);

	// Security Check
	SecurityManager security = System.getSecurityManager();
	// The security check runs on the resolved numeric address, not on the hostname as given.
	if (security != null)
	    security.checkAccept(address.getHostAddress(), port);
	
	handle = registerEp_(address, port, presentation, listener, options);
	// Following assumes no negative OIDs


	if(handle == -1) 
	    throw new java.net.BindException("Unable to bind endpoint <" + hostname + "," + port + ">");
	else
	    return(handle);
    }

    public static int registerEp(String hostname, 
				 short port, 					
				 String presentation, 
				 String listener, 
				 int options)
	throws java.net.UnknownHostException, java.net.BindException
    {
	// The presentation name is turned into the native index passed down to registerEp_.
	int pi = Presentation.presentationIndexOf(presentation);

	// registerEp_ is an instance native method, so a throwaway instance is created for the call.
	return(new DynamicRegistration().registerEp(hostname, port, pi, listener, options));
    }  


    private native int registerEp_(InetAddress hostname, 
				   short port,
				   int presentation, 
				   String listener, 
				   int options);

    // do the unregistration into the server
    public boolean unregisterEndpoint(int oid, int options)
    {
	return unregisterEp_(oid, options);
    }  
    
  private native boolean unregisterEp_(int oid, int options);  
}
