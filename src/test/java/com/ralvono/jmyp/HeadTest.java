/*
 * Checks the 48-byte header that Head builds for a file. The block count sits at bytes 2..3, the
 * padding length at 4..7, the total stored length at 8..15, the IV at 16..31 and the file's MD5 at
 * 32..47. For a 20-byte file, 12 bytes of padding round it up to 32, a multiple of 16, so the
 * stored length is 48+20+12=80. A 4096-byte file needs no padding (4144 in total), and an empty
 * file stores just the 48-byte header. Two headers built for the same file carry different IVs.
 */
package com.ralvono.jmyp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ralvono.jmyp.aes.ByteUtil;
import com.ralvono.jmyp.ftp.Head;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.junit.Test;

public class HeadTest {

	/**
	 * Makes a temporary file of the given size filled with (byte)(i*7), which is removed when the
	 * JVM exits.
	 */
	private static File file(int size) throws Exception {
		File f = File.createTempFile("head", ".bin");
		f.deleteOnExit();
		byte[] data = new byte[size];
		for (int i = 0; i < size; i++)
			data[i] = (byte) (i * 7);
		Files.write(f.toPath(), data);
		return f;
	}

	@Test
	public void headerCarriesCountPaddingSizeIvAndMd5() throws Exception {
		File f = file(20);
		byte[] h = new Head("CBC", f.getPath(), (short) 3).getHead();
		assertEquals(48, h.length);
		assertEquals(3, Head.ByteArrayToshort(Head.subBytes(h, 2, 2)));
		// ByteUtil.getInt and Head.byteToInt read the padding field to the same value, so both
		// readers agree on the byte order.
		assertEquals(12, ByteUtil.getInt(Head.subBytes(h, 4, 4)));
		assertEquals(12, Head.byteToInt(Head.subBytes(h, 4, 4)));
		assertEquals(48 + 20 + 12, Head.byteToLong(Head.subBytes(h, 8, 8)));
		byte[] md5 = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(f.toPath()));
		assertArrayEquals(md5, Head.subBytes(h, 32, 16));
		assertArrayEquals(md5, Head.getMd5ByFile(f));

		byte[] again = new Head("CBC", f.getPath(), (short) 3).getHead();
		// Bytes 16..31 hold the IV; comparing two headers for the same file shows that the IV is
		// not derived from the file.
		assertFalse("every header gets a fresh IV",
				java.util.Arrays.equals(Head.subBytes(h, 16, 16), Head.subBytes(again, 16, 16)));
	}

	@Test
	public void wholeBlocksAndEmptyFilesNeedNoPadding() throws Exception {
		byte[] h = new Head("CBC", file(4096).getPath()).getHead();
		assertEquals(0, ByteUtil.getInt(Head.subBytes(h, 4, 4)));
		assertEquals(48 + 4096, Head.byteToLong(Head.subBytes(h, 8, 8)));
		byte[] empty = new Head("CBC", file(0).getPath()).getHead();
		assertEquals(48, Head.byteToLong(Head.subBytes(empty, 8, 8)));
	}
}
