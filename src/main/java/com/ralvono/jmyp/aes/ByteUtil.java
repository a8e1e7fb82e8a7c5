package com.ralvono.jmyp.aes;

public class ByteUtil {
	/**
	 * Reads a big-endian int from the first four bytes.
	 */
	public static int getInt(byte[] bytes) {
		return ((bytes[0] & 0xff) << 24) | ((bytes[1] & 0xff) << 16)
				| ((bytes[2] & 0xff) << 8) | (bytes[3] & 0xff);
	}
}
