package com.sun.server.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.RefAddr;
import javax.naming.Reference;

/**
 * Modified java.util.Properties.
 * <ul>
 * <li> In keeping with the notion that properties are 
 *      used to configure server components, meaning uniqueness of keys, load() preserves
 *      the last occurrence of a given key.
 * <li> getConfiguration() loads all property files in a directory, using
 *      systemDefaults.properties as the defaults.
 * </ul>
 *
 * @see Properties  
 */
public class ExProperties extends Properties {

	static final long serialVersionUID = 8882286348782174409L;

	public static final String DEFAULT_PROPS = "systemDefaults.properties";
	
	public static final String PROPFILE_SUFFIX = ".properties";
	
	public ExProperties() {
		super();
	}

	public ExProperties(Properties base) {
		super(base);
	}

	/**
         * Construct properties from JNDI ref
         */
        public ExProperties(Reference ref) {
		// Each address type becomes a key and its content the value. A repeated type keeps the
		// last address's content.
		this();
		RefAddr                 ra;
		Enumeration e = ref.getAll();
		while (e.hasMoreElements()) {
			ra = (RefAddr)e.nextElement();
			put(ra.getType(), ra.getContent());
		}
	}
			
	/**
	 * Moves an existing file to a backup copy and rewrites it, keeping the
	 * layout of the old file and appending new keys at the end.
	 */
	private void backUpAndSave(String filePath, String header) 
	    throws IOException {
	    File newFile = new File(filePath);

	    File backupFile = new File(filePath + ".bak");

	    // An IOException caught below is rethrown after cleanup.
	    IOException ioex = null; 

	    // An old .bak is dropped and the current file takes its place. If no .bak exists
	    // afterwards (no old file, or the rename did not happen), the file is written from scratch
	    // below.
	    if (newFile.exists()) {
		backupFile.delete();
		newFile.renameTo(backupFile);
		backupFile = new File(filePath + ".bak");
	    }

	    // If Old File dont exists, so go for normal writing
	    if (!backupFile.exists()) {
		OutputStream out = new BufferedOutputStream(new FileOutputStream(filePath));
		
		this.saveTo(out, header);

		out.close();
		return; // Nothing more to do ... 
	    }

	    // Then prepare for reading the file.
	    BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(backupFile)));
	    
	    // For writing the file
	    BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filePath)));
	    
	    String line;
	    String key, value;
	    int pos;
	    
	    try{
		// Holds the keys not yet written. Each key found in the old file is removed, so only new
		// keys are left to append at the end.
		Hashtable tempKeys = (Hashtable) this.clone();
		
		// Header
		if (header != null){
		    out.write("# " + header);
		    out.newLine();
		}
		
		line = readLine(in);

		while (line != null) {
		    // Blank and comment lines are copied unchanged, which keeps the old layout.
		    if (line.equals("") || line.equals("\n") || line.startsWith("#")) {
			// Do nothing, Just write it to new file
		    } else {
			// The key is everything before the first '=', untrimmed: "a=b=c" gives key "a".
			if ((pos = line.indexOf("=")) != -1) {
			    key = line.substring(0, pos);
			    value = line.substring(pos+1, line.length());
			    if ((key != null) && (value != null)) {
				if (containsKey(key)) {
				    tempKeys.remove(key);
				    value = (String) get(key);
				    line = key + "=" + value;
				} else {
				    // A key no longer in this set is blanked and not written, so removals reach
				    // the file.
				    line = "";
				}
			    }
			}
		    }
		    if (line != "") {
			out.write(line);
			out.newLine();
		    }
		    line = readLine(in);
		    out.flush();
		}
		
		Enumeration e = tempKeys.keys();
		while (e.hasMoreElements()) {
		    key = (String) e.nextElement();
		    value = (String) this.get(key);
		    
		    out.write(key + "=" + value);
		    out.newLine();
		}
		
	    } catch (IOException ex) {
		ioex=ex;
	    } finally {
		if(in!=null){
		    try{in.close();}
		    catch(Exception e){}
		}
		if(out!=null){
		    try{out.close();}
		    catch(Exception e){}
		}
	    }
	    
	    // The first IOException is rethrown only after both streams are closed.
	    if (ioex != null) throw ioex;
	}

	/**
	 * Delete properties in another set of properties
	 */
	public void delete(ExProperties p) {
		// propertyNames() also yields keys from p's defaults, so those are removed here too.
		Enumeration names = p.propertyNames();

		while (names.hasMoreElements()) {
			String name = (String)names.nextElement();
			this.remove(name);
		}
	}

	/**
	 * Convenience method
	 * @param confDir Configuration base directory
	 */
	public static ExProperties getConfiguration(File confDir) {
	    ExProperties ex = new ExProperties();
	    ex.loadDir(confDir);
	    return ex;
	}

	/**
	 * Convenience method
	 * @param confDir Configuration base directory
	 */
	public static ExProperties getConfiguration(String confDir) {
	    return getConfiguration(new File(confDir));
	}

	// Read one line; while it ends with a backslash, append the next
	//  line with its leading and trailing white space removed.

	private String getLine(DataInputStream dIn)
			throws IOException {

		String lineIn = "";
		String lineTmp = "";

		lineIn = dIn.readLine();
		if (lineIn == null) {
			return lineIn;
		}

		// A comment line is returned as is, so a trailing backslash on it joins nothing.
		if (lineIn.startsWith("#")) {
			return lineIn;
		}

		while (lineIn.endsWith("\\")) {
			lineIn = lineIn.substring(0, lineIn.length() - 1);

			lineTmp = dIn.readLine();
			if (lineTmp == null) {
				return lineIn;
			}

			// Only the continuation line is trimmed: "a=1\" followed by "  2" gives "a=12".
			lineIn = lineIn + lineTmp.trim();
		}
		return lineIn;
	}


	/**
	 * Return a new set of properties that contains only properties
	 * that have keys starting with the given string
	 */
	public ExProperties getMatchingProperties(String keyPattern) {

		ExProperties matchSet = new ExProperties();

		// keys() covers only this table's own entries, not the defaults.
		for (Enumeration e = this.keys(); e.hasMoreElements(); ) {
			String key = (String)e.nextElement();
			// This is a plain prefix test. An empty string matches every key.
			if (key.startsWith(keyPattern)) {
				matchSet.put(key, this.get(key));
			}
		}
		return matchSet;
	}

	/**
	 *  Integer values.
	 */
	public int getProperty(String key, int def) throws NumberFormatException {
		String v = getProperty(key);
		// A missing key yields def. A present but malformed value throws NumberFormatException
		// rather than falling back.
		return (v != null ? Integer.parseInt(v) : def);
	}

	/**
	 *  Long values.
	 */
	public long getProperty(String key, long def) throws NumberFormatException {
		String v = getProperty(key);
		return (v != null ? Long.parseLong(v) : def);
	}


	/**
	 *  Boolean values.
	 * Handled as a String looking like 'true' or 'false'
	 */
	public boolean getProperty(String key, boolean def) {
		String v = getProperty(key);
		// Only the exact lowercase "true" counts. "TRUE" or " true" gives false, not def.
		return (v != null ? v.equals("true") : def);
	}

	/**
	 * Load Properties From the File  - NOTE: preserves the last occurrence
	 * of a key to accomodate server configuration.
	 * If the key pairs doesnt have lhs or rhs - its treated as blank 
	 */
	public void load(File inFile)
			throws IOException {
		load(inFile.getPath());
	}


	/**
	 * Load Properties From the InputStream - NOTE: preserves the last occurrence
	 * of a key to accomodate server configuration.
	 * If the key pairs doesnt have lhs or rhs - its treated as blank 
	 */
	public void load(InputStream inStream)
			throws IOException {
		loadFrom(inStream);
	}

	public void load(Reader in) throws IOException {
		loadFrom(in);
	}
	
	public void load(String inFileName)
			throws IOException {

		//Open Config file
		InputStream inStream =
			new BufferedInputStream(new FileInputStream(inFileName));

		IOException ioex = null;
		
		try {

			load(inStream);

		} catch (IOException ex) {
			ioex=ex;
		} finally {
			// The stream is closed even when loading fails. The load error is rethrown afterwards.
			inStream.close();
		}

		if (ioex != null) throw ioex;

	}

	private void loadDir(File dir) {
	    File [] toLoadDirs = new File[1];
	    toLoadDirs[0] = dir;

	    loadDirs(toLoadDirs);
	}

	private void loadDirs(File [] toLoadDirs) {
 	    
	    for (int idir = 0; idir < toLoadDirs.length; idir++) {
		    
		String confFiles [] = 
		    toLoadDirs[idir].list( new FilenameFilter() {
				public boolean accept( File d, String name ){
				    return name.endsWith(PROPFILE_SUFFIX);
				}
			});
		
		// File.list returns null when the path is not a readable directory; such a directory is
		// skipped.
		if (confFiles != null) {
		    
		    // First, load system defaults 
		    for (int i = 0; i < confFiles.length; i++) {
			// Every directory holding systemDefaults.properties replaces the whole defaults set,
			// so the last such directory wins. Defaults are only consulted by getProperty, never
			// saved.
			if (confFiles[i].equals(DEFAULT_PROPS)) {
			    defaults = new ExProperties();
			    try {
				((ExProperties)defaults).load(new File(toLoadDirs[idir], confFiles[i]));
			    } catch (IOException exc) {
				String m = ls().getLocalString("pconf.error3",
							       "Cannot load property file {0} in {1}: {2}",
							       new Object[] {confFiles[i],
									     toLoadDirs[idir],
									     exc.getMessage()});
				ErrorMessages.error(m);
			    } 
			} 
		    }
		}
	    }

	    // This second pass runs after all defaults are in place. A file that fails to load is
	    // reported, and the remaining files still load.
	    for (int idir = 0; idir < toLoadDirs.length; idir++) {
		    
		String confFiles [] = 
		    toLoadDirs[idir].list( new FilenameFilter() {
				public boolean accept( File d, String name ){
				    return name.endsWith(PROPFILE_SUFFIX);
				}
			});
		
		if (confFiles != null) {
		    
		    // Load everything else...
		    for (int i = 0; i < confFiles.length; i++) {
			// defaults already loaded
			if (!confFiles[i].equals(DEFAULT_PROPS)) {
			    try {
				// Files load in the order File.list returns them, so a key set in two files keeps
				// the value from whichever loads last.
				this.load(new File(toLoadDirs[idir], confFiles[i]));
			    } catch (IOException exc) {
				String m = ls().getLocalString("pconf.error3",
							       "Cannot load property file {0} in {1}: {2}",
							       new Object[] {confFiles[i],
									     toLoadDirs[idir],
									     exc.getMessage()});
				ErrorMessages.error(m);
			    }
			}
		    }
		}
	    }
	}
	
	private void loadFrom(InputStream inStream)
			throws IOException {

				// InputStreamReader uses the platform default charset.
				BufferedReader f = new BufferedReader(new InputStreamReader(inStream));
		loadFrom(f);
	}

	
	private void loadFrom(Reader in) throws IOException {
	    String line = null;
	    BufferedReader f = null;
	    if (!(in instanceof BufferedReader))
		f = new BufferedReader(in);
            else
		f = (BufferedReader) in;

	    // Every line is put in turn, so the last occurrence of a key wins.
	    while( (line = readLine(f)) != null  ) {
		processLine(line);
	    } 
    }

	public static LocalStringManagerImpl ls;

	protected static LocalStringManagerImpl ls() {
        if (ls == null)
            ls = new LocalStringManagerImpl(ExProperties.class);

        return ls;
    }
	/**
	 * Merge properties in another set of properties
	 */
	public void merge(ExProperties p) {
		Enumeration names = p.propertyNames();

		while (names.hasMoreElements()) {
			String name = (String)names.nextElement();
			// This overwrites existing keys. Values found only in p's defaults are copied as well.
			this.put(name, p.getProperty(name));
		}
	}

	private void processLine(String line) {

		String key, value;
		int pos;
		key = null;
		value = null;
		
		// Only a '#' in the first column marks a comment. "  #a=1" is read as key "  #a".
		if(line.startsWith("#")) return;
		
		// Lines without '=' are ignored. ':' and whitespace are not separators here.
		if ((pos = line.indexOf("=")) == -1)	return;
		
		// There is no trimming or escape handling: "a = b" gives key "a " and value " b", and "a="
		// gives an empty value.
		key = line.substring(0, pos);
		value = line.substring(pos+1, line.length());
		
		if ((key != null) && (value != null)) {
			this.put(key, value);
		}
	}

	/** Reads a line, and next lines if it ends with \ */
	private String readLine(BufferedReader f) throws IOException{
	    
	    String line = f.readLine();
	    
	    if(line==null) return line;

	    if(line.startsWith("#")) return line;

	    while (line.endsWith("\\")) {

		line = line.substring(0, line.length() - 1);

		String line2 = f.readLine();
		if (line2 == null) {
		    return line;
		}

		line = line + line2.trim();
	    }
	    return line;
	}

	/**
	 * Replace properties in another set of properties
	 */
	public void replace(ExProperties p) {
		Enumeration names = p.propertyNames();

		while (names.hasMoreElements()) {
			String name = (String)names.nextElement();
			// containsKey checks only this table, so keys that exist only in the defaults are not
			// replaced.
			if (this.containsKey(name)) {
				this.put(name, p.getProperty(name));
			}
		}
	}


	/**
	 * Save a file.
	 */
	public void save(File outFile, String header)
			throws IOException {

		save(outFile.getPath(), header);
	}

	/**
	 * Save a stream - NOTE: gets a raw output stream and auto-wraps
	 * in a print writer.
	 */
	public void save(OutputStream out, String header){
		saveTo(out, header);
	}

	public void save(Writer out, String header){
	    saveTo(out, header);
		
	}

	/**
	 * Save to a file, keeping a backup copy of the existing file.
	 * @param outName Full path to output file 
	 * @param header Header line
	 */
	public void save(String outName, String header)
			throws IOException {

		backUpAndSave(outName, header);

	}

	private void saveTo(OutputStream out, String header){

			// The default charset is used. The stream is flushed, not closed; the caller keeps
			// ownership.
			PrintWriter output = new PrintWriter(new OutputStreamWriter(out));
			saveTo(output, header);
	}
	
	private void saveTo(Writer out, String header){
				
		PrintWriter output = null;
		
		if (!(out instanceof PrintWriter)) {
			output = new PrintWriter(out);
		} else {
			output = (PrintWriter) out;
		}
		
		String key, value;

		Enumeration e = this.keys();

		if (header != null) {
			output.println("# " + header);
		}
		
		while (e.hasMoreElements()) {
			key = (String) e.nextElement();
			value = (String) this.get(key);

			// Keys and values are written raw, with no escaping, and entries from the defaults are
			// left out.
			output.println(key + "=" + value);

		}

		// Put in a final newline
		output.println();
		
		output.flush();

	}

/**
	 * Integer value.
	 * @param key the name of the property
	 * @param i Integer value 
	 */
	public void setProperty(String key, int i) {
		this.put(key, String.valueOf(i));
	}
	
	/**
	 * Long value.
	 * @param key the name of the property
	 * @param l Long value
	 */
	public void setProperty(String key, long l) {
		this.put(key, String.valueOf(l));
	}

	/**
	 * String value.
	 * @param key the name of the property
	 * @param s  String value
	 */
	public Object setProperty(String key, String s) {
		// Returns the previous value, or null if the key was new.
		return this.put(key, s);
	}
	
	/**
	 * Boolean value.
	 * @param key the name of the property
	 * @param b Boolean value
	 */
	public void setProperty(String key, boolean b) {
		this.put(key, b ? "true" : "false");
	}
}
