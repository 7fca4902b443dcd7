/*
 * Identifies a database session by its session number, serial number, creation-time bytes and an
 * IP address, and converts it to and from a compact byte form. outputOn writes a 4-byte big-endian
 * session, a length-prefixed address, a length-prefixed creation time and a 4-byte serial number.
 * readFrom parses that same layout, so the two must change together. toByteArray and toAsciiString
 * build on outputOn. THIS_SESSION captures the current session at class initialization, and
 * isValidOnThisInstance checks a stored ID against live host and session data.
 */
package oracle.aurora.net;

import com.sun.server.util.BASE64Encoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;

import oracle.aurora.mts.session.SessionIdentifier;
import oracle.aurora.rdbms.DbmsJava;

public final class SessionID implements SessionIdentifier {

  /**
   * Cached Base64 text from toAsciiString; fields are set only during construction, so the cache
   * never goes stale.
   */
  private String asciiBytes;

  private byte[] ipAddress;
  private byte[] creationTime;
  private int session;
  private int serialNumber;

  /**
   * Filled from DbmsJava's user session; ipAddress is left null if the local host lookup fails.
   */
  public final static SessionID THIS_SESSION = getCurrent();

  private SessionID() {}

  public SessionID(InputStream in) throws IOException {
    readFrom(in);
  }

  public SessionID(byte[] rawBytes) throws IOException {
    ByteArrayInputStream in = new ByteArrayInputStream(rawBytes);
    readFrom(in);
  }

  private SessionID(byte[] ipAddress, byte[] creationTime,
		    int session, int serialNumber) {
    this.ipAddress = ipAddress;
    this.creationTime = creationTime;
    this.session = session;
    this.serialNumber = serialNumber;
  }

  private static boolean compare(byte[] a, byte[] b) {
    if (a == b) {
      return true;
    }
    if (a == null) {
      return false;
    }
    if (b == null) {
      return false;
    }
    if (a.length != b.length) {
      return false;
    }
    for (int i = 0; i < a.length; i++) {
      if (a[i] != b[i]) {
	return false;
      }
    }
    return true;
  }

  /**
   * Any non-SessionID argument makes the cast fail and yields false.
   */
  public boolean equals(Object sessID) {
    try {
      SessionID id = (SessionID)sessID;
      return compare(ipAddress, id.ipAddress) &&
             compare(creationTime, id.creationTime) &&
             session == id.session &&
             serialNumber == id.serialNumber;
    } catch (ClassCastException e) {
      return false;
    }
  }

  private static SessionID getCurrent() {
    int session = DbmsJava.sessionID(DbmsJava.USER_SESSION);
    int serialNumber = DbmsJava.getSessionSerialNumber(session);
    byte[] creationTime = DbmsJava.getSessionCreateTime(session);
    byte[] ipAddress = null;
    try {
      ipAddress = InetAddress.getLocalHost().getAddress();
    } catch (UnknownHostException e) {
      System.out.println("Unexpected exception retrieving local host address!");
      e.printStackTrace();
    }
    return new SessionID(ipAddress, creationTime, session, serialNumber);
  }

  /**
   * Consistent with equals, since equal IDs always share the same session number.
   */
  public int hashCode() {
    return session;
  }

  /**
   * Re-reads the serial number and creation time that the database now reports for this session
   * number, and compares them with the stored values. The local host address must match too, so
   * any differing field gives false.
   */
  public boolean isValidOnThisInstance() {
    byte[] instanceIpAddress = null;
    try {
      instanceIpAddress = InetAddress.getLocalHost().getAddress();
    } catch (UnknownHostException e) {
      System.out.println("Unexpected exception retrieving local host address!");
      e.printStackTrace();
    }
    byte[] theCreationTime = DbmsJava.getSessionCreateTime(session);
    int theSerialNumber = DbmsJava.getSessionSerialNumber(session);
    return theSerialNumber == serialNumber &&
           compare(ipAddress, instanceIpAddress) &&
           compare(creationTime, theCreationTime);
  }

  void link(VirtualCircuit circuit) throws CannotLink {
    if(!circuit.linkTo(session)) {
      throw new CannotLink (circuit);
    }
  }

  public void outputOn(OutputStream out) throws IOException {
    // write(int) keeps only the low 8 bits, so shifts of 24, 16, 8 and 0 emit big-endian bytes:
    // 0x01020304 writes 01 02 03 04.
    out.write(session >>> 24);
    out.write(session >>> 16);
    out.write(session >>> 8);
    out.write(session);
    // The length prefix is one byte, matching the single read() that readFrom uses to size the
    // array.
    out.write(ipAddress.length);
    out.write(ipAddress);
    out.write(creationTime.length);
    out.write(creationTime);
    out.write(serialNumber >>> 24);
    out.write(serialNumber >>> 16);
    out.write(serialNumber >>> 8);
    out.write(serialNumber);
  }

  private void readFrom(InputStream in) throws IOException {
    // Rebuilds the big-endian value: bytes 01 02 03 04 give 0x01020304.
    session = (in.read() << 24) + (in.read() << 16) + (in.read() << 8) + in.read();
    ipAddress = new byte[in.read()];
    in.read(ipAddress);
    creationTime = new byte[in.read()];
    in.read(creationTime);
    serialNumber = (in.read() << 24) + (in.read() << 16) + (in.read() << 8) + in.read();
  }

  public String toAsciiString() {
    if (asciiBytes == null) {
      asciiBytes = new BASE64Encoder().encode (toByteArray());
    }
    return asciiBytes;
  }

  public byte[] toByteArray() {
    ByteArrayOutputStream out = new ByteArrayOutputStream ();
    try {
      outputOn(out);
    } catch (IOException e) {
      System.out.println("Unexpected IOException!");
      e.printStackTrace();
    }
    return out.toByteArray();
  }
}
