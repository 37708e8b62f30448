package com.mellario.session;

import java.io.UnsupportedEncodingException;

/**
 * Turns request text into the bytes of a packet field.
 */
public final class StringEncoder {

	/**
	 * UTF-8 bytes of the text; null gives null, so writeBytesField leaves the field out.
	 */
	public static byte[] encode(String s) {
		if (s == null) {
			return null;
		}
		try {
			return s.getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			// Not reached in practice, since UTF-8 is always supported.
			return s.getBytes();
		}
	}
}
