/*
 * Stands in for the database kernel behind the native methods of HandleInput (bound by the agent,
 * standin.agent.NativeBinder): reads the stored content of the stream's handle
 * (standin.kernel.Store) from the stream's position on.
 */
package oracle.aurora.rdbms;

import java.io.IOException;

import standin.kernel.Store;

class HandleInputNatives {
    private static byte[] content(HandleInput in) throws IOException {
        if (in.closedp) {
            throw new IOException(in.handle + ": stream closed");
        }
        byte[] content = Store.content(in.handle.index);
        if (content == null) {
            throw new IOException(in.handle + " does not exist");
        }
        return content;
    }

    /** Reads up to len bytes into b at off (b null: one byte, as 0-255); the count, or -1 at the end. */
    static int read(HandleInput in, byte[] b, int off, int len, String who) throws IOException {
        byte[] content = content(in);
        if (in.pos >= content.length) {
            return -1;
        }
        if (b == null) {
            return content[in.pos++] & 0xff;
        }
        int n = Math.min(len, content.length - in.pos);
        System.arraycopy(content, in.pos, b, off, n);
        in.pos += n;
        return n;
    }

    static int total_available(HandleInput in, String who) {
        byte[] content = Store.content(in.handle.index);
        return content == null ? 0 : content.length;
    }

    static void close_(HandleInput in) {
        in.closedp = true;
    }
}
