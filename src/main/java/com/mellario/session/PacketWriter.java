/*
 * Builds a binary request body in a growable byte array and serves it as an HTTP entity. Most
 * fields are written as marker, length and content, with the marker and length each stored as a
 * 4-byte integer. getContentLength and writeTo expose exactly the bytes written so far. Byte order
 * comes from a static flag shared by all instances.
 */
package com.mellario.session;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import org.apache.http.entity.BasicHttpEntity;

public final class PacketWriter extends BasicHttpEntity {

	private int capacity;
	private int length;
	private byte[] buffer;
	private int packetCount = 0;

	private static boolean bigEndian = true;

	public PacketWriter() {
		this(bigEndian);
	}

	private PacketWriter(boolean isBigEndian) {
		bigEndian = isBigEndian;
		capacity = 2048;
		length = 0;
		buffer = new byte[capacity];
		setChunked(false);
	}

	public final void writeInt(int data) {
		ensureCapacity(4);
		// With bigEndian true the bytes go most significant first, so 1 is written as 00 00 00 01.
		if (bigEndian) {
			writeIntBigEndian(buffer, length, data);
		} else {
			writeIntLittleEndian(buffer, length, data);
		}
		length += 4;
	}

	private static void writeIntBigEndian(byte[] buffer, int offset, int data) {
		buffer[offset] = (byte) (data >> 24);
		buffer[offset + 1] = (byte) (data >> 16);
		buffer[offset + 2] = (byte) (data >> 8);
		buffer[offset + 3] = (byte) data;
	}

	/**
	 * Grows only when needed, by the requested amount plus 128 spare bytes, and copies over the
	 * bytes already written. At capacity 2048 with 2040 bytes written, a request for 12 raises
	 * capacity to 2188.
	 */
	private void ensureCapacity(int increment) {
		if (length + increment > capacity) {
			capacity += increment + 128;
			byte[] newBuffer = new byte[capacity];
			System.arraycopy(buffer, 0, newBuffer, 0, length);
			buffer = newBuffer;
		}
	}

	private static void writeIntLittleEndian(byte[] buffer, int offset, int data) {
		buffer[offset] = (byte) data;
		buffer[offset + 1] = (byte) (data >> 8);
		buffer[offset + 2] = (byte) (data >> 16);
		buffer[offset + 3] = (byte) (data >> 24);
	}

	/**
	 * Writes marker 56 and length 1, followed by the raw byte; the caller supplies no marker.
	 */
	public final void writeByte(byte data) {
		ensureCapacity(9);
		// marker
		writeInt(56);
		// data length
		writeInt(1);
		// content
		buffer[length] = data;
		++length;
	}

	/**
	 * The length word is written big-endian whatever the byte-order flag says, while the marker
	 * and the two content bytes follow the flag.
	 */
	public final void writeCharField(int marker, char data) {
		ensureCapacity(10);
		// marker
		writeInt(marker);
		// data length
		writeIntBigEndian(this.buffer, length, 2);
		this.length += 4;
		// content
		if (bigEndian) {
			this.buffer[this.length++] = (byte) (data >> 8);
			this.buffer[this.length++] = (byte) (data >> 0);
		} else {
			this.buffer[this.length++] = (byte) (data >> 0);
			this.buffer[this.length++] = (byte) (data >> 8);
		}
	}

	public final void writeIntField(int marker, int data) {
		ensureCapacity(12);
		// marker
		writeInt(marker);
		// data length
		if (bigEndian) {
			writeIntBigEndian(buffer, length, 4);
			length += 4;
			// content
			writeIntBigEndian(buffer, length, data);
			length += 4;
		} else {
			writeIntLittleEndian(buffer, length, 4);
			length += 4;
			// content
			writeIntLittleEndian(buffer, length, data);
			length += 4;
		}
	}

	/**
	 * A null array writes nothing, not even the marker, so the field is simply absent.
	 */
	public final void writeBytesField(int marker, byte[] data) {
		if (data != null) {
			ensureCapacity(data.length + 8);
			// marker
			writeInt(marker);
			// content length
			int dataLength = data.length;
			writeInt(dataLength);
			// content
			System.arraycopy(data, 0, buffer, length, dataLength);
			length += dataLength;
		}
	}

	/**
	 * Appends raw bytes with no marker or length.
	 */
	public final void writeBytes(byte[] data) {
		int dataLength = data.length;
		ensureCapacity(dataLength);
		System.arraycopy(data, 0, buffer, length, dataLength);
		length += dataLength;
	}

	public final byte[] toByteArray() {
		final byte[] result = new byte[length];
		System.arraycopy(buffer, 0, result, 0, length);
		return result;
	}

	/**
	 * Keeps the buffer and its capacity. Only the write position returns to 0, so later writes
	 * overwrite the old bytes.
	 */
	public final void reset() {
		length = 0;
		packetCount = 0;
	}

	public final long getContentLength() {
		return length;
	}

	public final void writeTo(OutputStream output) throws IOException {
		if (output != null) {
			output.write(buffer, 0, length);
			output.flush();
		}
	}

	/**
	 * Decodes the written bytes as UTF-8, so integer fields appear as raw characters.
	 */
	public final String toString() {
		String result;
		try {
			result = new String(buffer, 0, length, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			result = super.toString();
		}
		return result;
	}
}
