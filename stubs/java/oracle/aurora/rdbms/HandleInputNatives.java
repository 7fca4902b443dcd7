/*
 * Stands in for the database kernel behind the native methods of HandleInput (bound by the agent,
 * standin.agent.NativeBinder): reads the stored content of the stream's handle
 * (standin.kernel.Store) from the stream's position on: a class's VM image, or for the compiler
 * (forCompiler) the class file untransformed from it.
 */
package oracle.aurora.rdbms;

import java.io.IOException;

import standin.kernel.Store;

class HandleInputNatives {
    private static final java.util.Map<HandleInput, byte[]> read =
        java.util.Collections.synchronizedMap(new java.util.WeakHashMap<>());

    private static byte[] content(HandleInput in) throws IOException {
        if (in.closedp) {
            throw new IOException(in.handle + ": stream closed");
        }
        byte[] content = read.get(in);
        if (content == null) {
            Store.Entry e = Store.entry(in.handle.index);
            if (e == null) {
                throw new IOException(in.handle + " does not exist");
            }
            content = in.forCompiler && e.type == Store.CLASS ? Store.untransformed(e) : Store.image(e.index);
            read.put(in, content);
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
        try {
            return content(in).length;
        } catch (IOException e) {
            return 0;
        }
    }

    static void close_(HandleInput in) {
        in.closedp = true;
        read.remove(in);
    }
}
