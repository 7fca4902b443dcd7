/*
 * Base response that records content length, content type and character encoding but produces no
 * output. getOutputStream always throws an IOException with the localized "Not yet implemented."
 * text, so getWriter fails until a subclass overrides getOutputStream. Buffer, reset, locale and
 * flush calls do nothing, and isCommitted always reports false.
 */
package oracle.aurora.mts.servlet;

import com.sun.server.util.LocalStringManagerImpl;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.ServletResponse;

public class ServletResponseImpl implements ServletResponse {

    /**
     * -1 means no length has been set.
     */
    private int contentLength = -1;
    private String contentType = null;
    /**
     * Encoding used when getWriter builds its OutputStreamWriter.
     */
    private String characterEncoding = "8859_1";
    private PrintWriter writer = null;
    static LocalStringManagerImpl localStrings;
    
    protected ServletResponseImpl() {
        super();
    }

    public void flushBuffer() throws java.io.IOException {
    }

    public int getBufferSize() {
        return 0;
    }

    public String getCharacterEncoding() {
        return characterEncoding;
    }

    protected int getContentLength() {
        return contentLength;
    }

    protected String getContentType() {
        return contentType;
    }

    public java.util.Locale getLocale() {
        return null;
    }

    public ServletOutputStream getOutputStream() throws java.io.IOException {
        throw new java.io.IOException(localStrings().getLocalString("servlets.nyi", "Not yet implemented."));
    }

    public PrintWriter getWriter() throws java.io.IOException {

        if (writer == null) {
            // The writer is built once, with the encoding in force at that moment; a later
            // setCharacterEncoding does not affect it. An unknown encoding name makes
            // OutputStreamWriter throw UnsupportedEncodingException.
            writer = new PrintWriter(new OutputStreamWriter(getOutputStream(), getCharacterEncoding()));
        }
        return writer;
    }

    public boolean isCommitted() { return false; }
    
    protected LocalStringManagerImpl localStrings() {
        // The string manager is static, so it is built from the runtime class of the first
        // instance that asks and is then shared by every instance.
        if (localStrings == null) {
            localStrings = new LocalStringManagerImpl(this.getClass());
        }
        return localStrings;
    }
    public void reset() {
    }

    public void setBufferSize(int size) {
    }

    protected void setCharacterEncoding(String enc) {
        characterEncoding = enc;
    }

    public void setContentLength(int len) {
        contentLength = len;
    }

    public void setContentType(String type) {
        contentType = type;
    }

    public void setLocale(java.util.Locale loc) {
    }
}
