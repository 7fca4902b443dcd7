package oracle.aurora.mts.servlet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.servlet.ServletOutputStream;

/**
 * A servlet response whose output stream collects the content, so that its length is known
 * before the headers go out.
 */
public class StreamServletResponse extends ServletResponseImpl {

    private final ByteArrayOutputStream content = new ByteArrayOutputStream();
    private final ServletOutputStream out = new ServletOutputStream() {
        public void write(int b) {
            content.write(b);
        }
    };

    public ServletOutputStream getOutputStream() throws IOException {
        return out;
    }

    /** The content written so far, after flushing the writer if one was taken. */
    public byte[] getContent() throws IOException {
        getWriter().flush();
        return content.toByteArray();
    }

    public String getType() {
        return getContentType();
    }

    public void reset() {
        content.reset();
    }
}
