/*
 * Builds jar archives from a directory tree or a list of paths, unpacks archives into a directory,
 * and opens a stream on one named entry of an archive. When building, expand walks the inputs
 * depth-first into a flat list of paths, with each directory listed before its contents. The
 * private createJar then writes the manifest entry first, if one is given. It then hands each path
 * to addFile, which normalises the entry name through entryName. When unpacking, unjar feeds each
 * entry to extractIntoDir, which uses isWithin to refuse any entry whose canonical path falls
 * outside the target directory.
 */
package com.sun.server.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import sun.tools.jar.Manifest;

public class JarUtil {
    
    /**
     * Created lazily by the instance method localStrings() and shared by all instances, since the
     * field is static.
     */
    private static LocalStringManagerImpl localStrings;

    final static String MANIFEST = "META-INF/MANIFEST.MF";
    
    
    private static void addFile(ZipOutputStream zos, File file,
            String name)
            throws IOException {
			
		// With no usable name given, the entry is named after the file's own path, so "./a/b.txt"
		// becomes "a/b.txt".
		if (name == null || name.equals("") || name.equals(".")) {
			name = entryName(file.getPath());
		}
			         
		if (name.equals("") || name.equals(".")) {
			return;
		}

		boolean dir = file.isDirectory();
		// A zip entry is a directory by its trailing '/', which File paths drop.
		if (dir && !name.endsWith("/")) {
			name = name + "/";
		}

		long size = dir ? 0 : file.length();
		ZipEntry e = new ZipEntry(name);

		e.setTime(file.lastModified());

		// Directories and empty files are stored uncompressed
		// with an explicit size and CRC of 0.

		if (size == 0)
		{
			// ZipOutputStream requires a STORED entry to carry its size and CRC before
			// putNextEntry, and throws otherwise.
			e.setMethod(ZipEntry.STORED);
			e.setSize(0);
			e.setCrc(0);
		}
		zos.putNextEntry(e);

		// Directory entries carry no data, so only regular files are copied, 1024 bytes at a time.
		if (!dir) {
			byte[] buf = new byte[1024];
			InputStream is = new BufferedInputStream(new FileInputStream(file));
			int len;
			while ((len = is.read(buf, 0, buf.length)) != -1) {
				zos.write(buf, 0, len);
			}
			is.close();
		}
		zos.closeEntry();
    }

    public static void createJar(File jarFile, File rootPath, Manifest manifest) 
            throws IOException {
        
        // Validate arguments
        
        // Check the root
        IOException localErr = null;
        
        // The root is checked before the output file is opened, so a bad root leaves no empty jar
        // behind.
        if (! rootPath.isDirectory()){
            localErr 
            =
            new IOException(
            (new LocalStringManagerImpl(JarUtil.class))
                    .getLocalString("utils.notdir", "Directory {0} is not a directory.", new Object[] {rootPath.toString()}));
        }
        
        if (localErr != null)
            throw localErr;

		// With root "/a/b", the prefix is "/a", so entries are named "b/", "b/c.txt" and so on. If
		// the root has no parent, the prefix is null and addFile names each entry from its full
		// path instead.
		String prefix = rootPath.getParent();	// get the parent so that it is included in the zip

		createJar(jarFile, JarUtil.expand(new String[] { rootPath.toString()} ), prefix, manifest);
    }

    private static void createJar(File jarFile, String []files, String prefix, Manifest manifest) 
            throws IOException {
		String entryName = null;

		// Opening the stream creates or truncates the jar at once, even if a later step fails.
		FileOutputStream out = new FileOutputStream(jarFile);
		ZipOutputStream zos = new ZipOutputStream(out);
		
		// compose and write the manifest file
		
		if (manifest != null) {
			// compose the list of files so that we can add to the manifest,
			// named relative to prefix like the jar entries below
			String[] names = files;
			if (prefix != null) {
				names = new String[files.length];
				for (int i = 0; i < files.length; i++) {
					// The prefix and the separator after it are cut off, so with prefix "/a" the
					// path "/a/b/c.txt" becomes "b/c.txt". Every path must therefore start with
					// the prefix.
					names[i] = files[i].substring(prefix.length() + 1);
				}
			}
			manifest.addFiles((prefix != null) ? new File(prefix) : null, names);

			ZipEntry e = new ZipEntry(MANIFEST);
			e.setTime(System.currentTimeMillis());
			zos.putNextEntry(e);
			manifest.stream(zos);
			zos.closeEntry();
		}

                // The manifest is written before any other entry. When the prefix is null,
                // entryName stays null, and addFile derives each name itself.
                for (int i = 0; i < files.length; i++) {
                    if (prefix != null) {
                        entryName = entryName(files[i].substring(prefix.length() + 1));
                    }
                    addFile(zos, new File(files[i]), entryName);
                }
		zos.close();
    }


    

    public static void createJar(File jarFile, String []files, Manifest manifest) 
            throws IOException {
        createJar(jarFile, files, null, manifest);
    }

    private static String entryName(String name) {
        // Leading "/" or "./" is removed because jar entry names are relative.
        name	= name.replace(File.separatorChar, '/');	
	if (name.startsWith("/")) {
		name = name.substring(1);
	} else if (name.startsWith("./")) {
		name = name.substring(2);
	}
	return name;
    }

    /**
     * Expand a set of files.
     * Expands directories and removes duplicates.
     */
    private static void expand(File dir, String files[], Vector v, Hashtable t) {
        if (files == null) {
            return;
        }
        for (int i = 0 ; i < files.length ; i++) {
            File f;
            if (dir == null) {
                f = new File(files[i]);
            } else {
                f = new File(dir, files[i]);
            }
            if (f.isFile()) {
                // Files already collected are skipped, so a file named twice is archived once.
                // Directories are not checked this way.
                if (!t.contains(f)) {
                    t.put(f, f);
                    v.addElement(f);
                }
            } else if (f.isDirectory()) {
		File ff = f;
		if (!ff.getPath().endsWith("/")) {
			ff = new File(f.getPath() + "/");
		}
                t.put(ff, ff);
                v.addElement(ff);
                // Recursion adds a directory's children right after the directory, so parents
                // always come before their contents.
                expand(f, f.list(), v, t);
            } else {
                // A path that is neither a file nor a directory, such as one that does not exist,
                // aborts the whole expansion.
                throw new IllegalArgumentException();
            }
        }
    }

 /**
     * Expand a set of files.
     * Expands directories and removes duplicates.
     */
    private static String[] expand(String[] files) {
        Vector v = new Vector();
        // Each File is turned back into its path string so that createJar can slice off the
        // prefix.
        expand(null, files, v, new Hashtable());
        files = new String[v.size()];
        for (int i = 0 ; i < files.length ; i++) {
		files[i] = ((File)v.elementAt(i)).getPath();
        }
        return files;
    }

 

    private static void extract(InputStream inStream, File path)
            throws IOException {
        ZipInputStream zin = new ZipInputStream(inStream);

        ZipEntry e;
        while ((e = zin.getNextEntry()) != null) {
            extractIntoDir(zin, e, path);
        }

    }

	/*
	 * find an entry in an opened jar and return it's object
    */

	public static InputStream extractFile(File jarfile, String entryName) throws IOException {

        InputStream is = new FileInputStream(jarfile);
		is = new BufferedInputStream(is);
		ZipInputStream jzis = new ZipInputStream(is);

		// The stream returned is positioned at the matching entry and ends where that entry ends.
		// It is null when no entry matches, and the archive is then closed, as it is when reading
		// it fails.
		InputStream isRetVal = null;
		// The caller owns a non-null result and must close it, which also closes the underlying
		// file.
		try {
			isRetVal = getResourceFromJar(jzis, entryName);
		} finally {
			if (isRetVal == null)
				jzis.close();
		}

		return isRetVal;
	}


	private static void extractIntoDir(ZipInputStream zin, ZipEntry e, File path)
            throws IOException {

        // Entry names always use "/", which is mapped to the platform separator before the name is
        // resolved under the target directory.
        File outFile = new File(path, e.getName().replace('/', File.separatorChar)); 

        // Names containing ".." could otherwise write outside the target; comparing canonical
        // paths catches them after resolution.
        if (!isWithin(new File(path, ""), outFile)) {
            throw new IOException("Entry " + e.getName() + " is outside of directory " + path);
        }
        
        if (e.isDirectory()) {
            if (!outFile.exists()) {
                outFile.mkdirs();
                
                if (!outFile.isDirectory()) {
                    throw new IOException(
							(new LocalStringManagerImpl(JarUtil.class))
							.getLocalString("utils.direrror1", "Could not create directory {0}.", new Object[] {outFile.toString()}));
                }
            }
        } else {

		// Parent directories are created on demand, because file entries may arrive without their
		// directory entries.
		if (outFile.getParent() != null) {
			File d = new File(outFile.getParent());
			if (!d.exists()) {
				d.mkdirs();
				if (!d.isDirectory()) {
                    			throw new IOException(
					    		(new LocalStringManagerImpl(JarUtil.class))
					    		.getLocalString("utils.direrror1", "Could not create directory {0}.", new Object[] {outFile.toString()}));
                		}
            		}
        	}
		OutputStream out = new FileOutputStream(outFile);

		byte[] buf = new byte[512];
		int len;
		while ((len = zin.read(buf, 0, buf.length)) != -1) {
		    out.write(buf, 0, len);
		}
		// closeEntry positions the stream for the next getNextEntry call in extract.
		zin.closeEntry();
		out.close();
	}
    }

	private static boolean isWithin(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		String target = file.getCanonicalPath();
		if (target.equals(base)) {
			return true;
		}
		// Appending the separator keeps a sibling such as "/out2/x" from matching the base "/out".
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return target.startsWith(base);
	}

	private static InputStream getResourceFromJar(
		java.util.zip.ZipInputStream zis, String name) throws IOException {

			java.util.zip.ZipEntry ent = null;

			// Open matching JarEntry - return as a Stream 
			while ((ent = zis.getNextEntry()) != null) {
	
				String entName = ent.getName();
				
				if (entName.equals(name)) {
					// The zip stream itself is returned, positioned at this entry's data, so reads
					// stop at the entry's end.
					return zis;
				}
				// closeEntry skips the rest of a non-matching entry before the next one is read.
				zis.closeEntry();
			}
		return null;
	}

	protected LocalStringManagerImpl localStrings() {
        if (localStrings == null) {
            localStrings = new LocalStringManagerImpl(this.getClass());
        }

        return localStrings;
    }
   
   
    public static void unjar(File jarFile, File toLocation) 
            throws IOException
    {
        FileInputStream fin = new FileInputStream(jarFile);
	InputStream instream = new BufferedInputStream(fin);
       	extract(instream, toLocation);
        // Only the stream opened here is closed. The InputStream variant below leaves closing to
        // its caller.
        instream.close();
    }

   
   
    public static void unjar(InputStream instream, File toLocation) 
            throws IOException
    {
	instream = new BufferedInputStream(instream);

        extract(instream, toLocation);
    }
    
}
