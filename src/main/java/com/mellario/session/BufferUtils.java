package com.mellario.session;

import java.io.UnsupportedEncodingException;

/**
 * Reads the big-endian values and UTF-8 text of a reply, in the byte order PacketWriter writes.
 */
public final class BufferUtils {

	public static int readInt(byte[] b, int off) {
		// The 0xff masks stop sign extension: bytes 00 00 01 2C give 300.
		return (b[off] & 0xff) << 24 | (b[off + 1] & 0xff) << 16 | (b[off + 2] & 0xff) << 8
				| (b[off + 3] & 0xff);
	}

	public static int getInt(byte[] b, int off) {
		return readInt(b, off);
	}

	/**
	 * Reads the length of a record.
	 */
	public static int readLength(byte[] b, int off) {
		return readInt(b, off);
	}

	public static long readLong(byte[] b, int off) {
		// The low half is masked, so a negative low int cannot set the high 32 bits.
		return (long) readInt(b, off) << 32 | (readInt(b, off + 4) & 0xffffffffL);
	}

	public static String readString(byte[] b, int off, int len) {
		try {
			return new String(b, off, len, "utf-8");
		} catch (UnsupportedEncodingException e) {
			// Java always supports UTF-8, so this fallback is not reached in practice.
			return new String(b, off, len);
		}
	}
}
