/*
 * Stands in for the login-protocol helper of the database's security library: computations over
 * a user's stored password verifier (standin.kernel.Dictionary.verifier: SHA-256 over the UTF-8
 * bytes of the upper-case user name followed by the password; stubs/db/kernel.sql stores the
 * same). A password is right when it gives the stored verifier. A challenge is bound to the
 * session: the hex text (ASCII) of SHA-256 over the session id and 16 random bytes; the helper
 * keeps its last one. A client answers it with the hex text of the password's UTF-8 bytes XOR a
 * key stream whose block i (32 bytes, i from 0) is SHA-256 over the verifier, the challenge and
 * i as 4 bytes big-endian; getPassword undoes that.
 */
package oracle.security.o3logon;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import standin.kernel.Dictionary;

public class O3LoginProtocolHelper {
    private final byte[] verifier;
    private byte[] challenge;

    public O3LoginProtocolHelper(byte[] verifier) {
        this.verifier = verifier.clone();
    }

    /** A new challenge for the session of that id. */
    public byte[] getChallenge(byte[] sessionId) {
        byte[] nonce = new byte[16];
        new SecureRandom().nextBytes(nonce);
        MessageDigest sha = sha256();
        sha.update(sessionId);
        sha.update(nonce);
        challenge = hex(sha.digest()).getBytes(StandardCharsets.US_ASCII);
        return challenge.clone();
    }

    /** The password a response to the last challenge carries; null without a challenge or for a malformed response. */
    public String getPassword(byte[] response) {
        String text = new String(response, StandardCharsets.US_ASCII);
        if (challenge == null || text.length() % 2 != 0 || !text.matches("[0-9a-fA-F]*")) {
            return null;
        }
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16) ^ key(i));
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /** Whether the password is the user's: whether it gives the stored verifier. */
    public boolean authenticate(String user, String password) {
        return user != null && password != null
            && MessageDigest.isEqual(verifier, Dictionary.verifier(user, password));
    }

    private int key(int i) {
        MessageDigest sha = sha256();
        sha.update(verifier);
        sha.update(challenge);
        sha.update(ByteBuffer.allocate(4).putInt(i / 32).array());
        return sha.digest()[i % 32];
    }

    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder b = new StringBuilder();
        for (byte x : bytes) {
            b.append(String.format("%02x", x));
        }
        return b.toString();
    }
}
