/*
 * Stand-in for the manifest class of the JDK's jar tool (sun.tools.jar.Manifest, in module
 * jdk.jartool, which the JVM arguments leave out so that this class loads from the class path).
 * Built over java.util.jar.Manifest: a main section with Manifest-Version 1.0 and, for each file
 * added, a section named by its jar entry name holding the SHA-256 digest of its bytes.
 */
package sun.tools.jar;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.jar.Attributes;

public class Manifest {
    private final java.util.jar.Manifest manifest = new java.util.jar.Manifest();

    public Manifest() {
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    }

    /**
     * Adds a section for each file; names are relative to dir (or to the current directory when
     * dir is null) and become entry names: '/' separated, without a leading "/" or "./".
     * Directories get no section.
     */
    public void addFiles(File dir, String[] files) throws IOException {
        for (String name : files) {
            File f = (dir == null) ? new File(name) : new File(dir, name);
            if (f.isDirectory()) {
                continue;
            }
            name = name.replace(File.separatorChar, '/');
            if (name.startsWith("/")) {
                name = name.substring(1);
            } else if (name.startsWith("./")) {
                name = name.substring(2);
            }
            Attributes section = new Attributes();
            section.putValue("SHA-256-Digest", Base64.getEncoder().encodeToString(digest(f)));
            manifest.getEntries().put(name, section);
        }
    }

    private static byte[] digest(File f) throws IOException {
        try (InputStream in = new FileInputStream(f)) {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) != -1; ) {
                md.update(buf, 0, n);
            }
            return md.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    /** Writes the manifest in jar manifest format; out stays open. */
    public void stream(OutputStream out) throws IOException {
        manifest.write(out);
    }
}
