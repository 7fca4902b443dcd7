package com.sun.server.util;

import java.util.Base64;

/**
 * Encodes bytes as base64 text (RFC 2045 alphabet, padded with '=').
 */
public class BASE64Encoder {
    public String encode(byte[] bytes) {
	return Base64.getEncoder().encodeToString(bytes);
    }
}
