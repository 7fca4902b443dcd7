package oracle.aurora.mts.servlet;

/**
 * Supplies the request and response streams and the server and client details for a single
 * connection.
 */
public interface ServletConnection {
    /**
     * get the input stream for reading the servlet request.
     */
    public java.io.InputStream getInputStream() throws java.io.IOException;

    /**
     * get the output stream for writting the servlet response.
     */
    public java.io.OutputStream getOutputStream() throws java.io.IOException;

    /**
     * returns the address of the remote connection.
     */
    public java.net.InetAddress getRemoteInetAddr();
    
    /**
     * returns the server host name.
     */
    public String getServerName();

    /**
     * returns the server port.
     */
    public int getServerPort();

    /**
     * resolve a virtual document path to a real path.
     */
    public String getRealPath(String path);

    /**
     * returns the address of the remote client.
     */
    public String getRemoteAddr();

    /**
     * returns the hostname of the remote client.
     */
    public String getRemoteHost();
}
