/*
 * Checks the chunked CBC encryption that TestCBC performs with a fixed key and IV. encrypt and
 * decrypt repeat the read loops their comments name, so the round trip runs without a server. One
 * test checks a short, padded last chunk; the other checks that chaining continues from one
 * 4096-byte call to the next.
 */
package com.ralvono.jmyp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ralvono.jmyp.aes.TestCBC;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

public class CipherTest {
	/**
	 * The key and the IV are each 16 bytes, one block, the same unit the padding below rounds up
	 * to.
	 */
	private static final byte[] KEY = "0123456789abcdef".getBytes();
	private static final byte[] IV = "fedcba9876543210".getBytes();

	/** Encrypts as FTP.uploadingSingle does: 4096-byte reads, the last one padded. */
	private static byte[] encrypt(byte[] plain, int palen) throws Exception {
		TestCBC cbc = new TestCBC();
		cbc.setIv(IV);
		cbc.setKey(KEY);
		InputStream in = new ByteArrayInputStream(plain);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) != -1) {
			// The whole 4096-byte buffer is encrypted even after a short read. The bytes past n
			// are left over from the previous read, and the last write takes them as padding.
			buffer = cbc.sms4_encrypt(buffer);
			// A read that is not block-aligned is written with palen extra bytes; 100 bytes with
			// palen 12 gives 112.
			out.write(buffer, 0, n % 16 != 0 ? n + palen : n);
		}
		return out.toByteArray();
	}

	/** Decrypts as FTP.downloadSingle does: 4096-byte chunks, padding cut from the last. */
	private static byte[] decrypt(byte[] body, int palen) throws Exception {
		TestCBC cbc = new TestCBC();
		cbc.setIv(IV);
		cbc.setKey(KEY);
		InputStream in = new ByteArrayInputStream(body);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// left counts the real bytes not yet written. For 8292 plain bytes plus 12 it goes 8292 →
		// 4196 → 100, so only the third chunk, 112 bytes, is cut to 100.
		long left = body.length - palen;
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) != -1) {
			buffer = cbc.sms4_decrypt(buffer);
			out.write(buffer, 0, left <= 4096 ? n - palen : n);
			left -= n;
		}
		return out.toByteArray();
	}

	@Test
	public void chunkedEncryptionDecryptsBackWithAShortLastChunk() throws Exception {
		// Two full chunks plus 100 bytes make the last read short and not block-aligned.
		byte[] plain = new byte[2 * 4096 + 100];
		new Random(1).nextBytes(plain);
		// Twelve bytes of padding round 100 up to 112, the next multiple of 16.
		int palen = 12;
		byte[] body = encrypt(plain, palen);
		assertEquals(plain.length + palen, body.length);
		// The first 64 bytes differ from the plaintext, so the bytes were transformed.
		assertFalse(Arrays.equals(Arrays.copyOf(body, 64), Arrays.copyOf(plain, 64)));
		assertArrayEquals(plain, decrypt(body, palen));
	}

	@Test
	public void theChainCarriesAcrossChunks() throws Exception {
		byte[] plain = new byte[2 * 4096];
		// Two identical zero-filled chunks. palen is 0 because 8192 is already block-aligned.
		byte[] body = encrypt(plain, 0);
		// If each call started over from the IV, both halves would come out equal; since they
		// differ, the chain state carries across sms4_encrypt calls.
		assertFalse("equal chunks must not encrypt alike",
				Arrays.equals(Arrays.copyOfRange(body, 0, 4096), Arrays.copyOfRange(body, 4096, 8192)));
	}
}
