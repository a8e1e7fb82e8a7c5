package com.ralvono.jmyp.ftp;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * The 48-byte header sent before an encrypted file: bytes 2-3 a count (contacts in a backup), 4-7
 * the padding length, 8-15 the total size (48 + file size + padding), 16-31 a fresh IV and 32-47
 * the MD5 of the plain file. Numbers are big-endian. The padding brings the file to a multiple of
 * 16 bytes.
 */
public class Head {
	private final byte[] head = new byte[48];

	public Head(String mode, String path) throws IOException {
		this(mode, path, (short) 0);
	}

	public Head(String mode, String path, short count) throws IOException {
		File file = new File(path);
		long length = file.length();
		int padding = (int) ((16 - length % 16) % 16);
		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		put(head, 2, count, 2);
		put(head, 4, padding, 4);
		put(head, 8, 48 + length + padding, 8);
		System.arraycopy(iv, 0, head, 16, 16);
		System.arraycopy(getMd5ByFile(file), 0, head, 32, 16);
	}

	public byte[] getHead() {
		return head;
	}

	private static void put(byte[] dest, int begin, long value, int count) {
		for (int i = count - 1; i >= 0; i--) {
			dest[begin + i] = (byte) value;
			value >>= 8;
		}
	}

	public static byte[] subBytes(byte[] src, int begin, int count) {
		return FTP.subBytes(src, begin, count);
	}

	private static long toLong(byte[] bytes) {
		long value = 0;
		for (byte b : bytes) {
			value = (value << 8) | (b & 0xff);
		}
		return value;
	}

	public static int byteToInt(byte[] bytes) {
		return (int) toLong(bytes);
	}

	public static long byteToLong(byte[] bytes) {
		return toLong(bytes);
	}

	public static short ByteArrayToshort(byte[] bytes) {
		return (short) toLong(bytes);
	}

	public static byte[] getMd5ByFile(File file) throws IOException {
		MessageDigest md5;
		try {
			md5 = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
		InputStream in = new FileInputStream(file);
		try {
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				md5.update(buffer, 0, n);
			}
		} finally {
			in.close();
		}
		return md5.digest();
	}
}
