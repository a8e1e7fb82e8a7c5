/*
 * Checks that FileOperation keeps one key per space title in a per-user properties file under the
 * local Key folder. Keys of 8 and 32 characters both come back as hex strings that decode to 16
 * bytes. Writing the own title's passphrase under "team" gives identical bytes, so the stored
 * value depends only on the passphrase, and writing a title again replaces its value. Reading a
 * title that has no key throws IOException.
 */
package com.ralvono.jmyp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralvono.jmyp.aes.RSAEncrypt;
import com.ralvono.jmyp.ftp.User;
import com.ralvono.jmyp.tools.FileOperation;

import java.io.File;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeyStoreTest {

	@Test
	public void keysAreKeptPerSpaceTitle() throws Exception {
		// The static user name chooses the key file; isKey is given no file, so it finds the file
		// through this same static value.
		User.userName = "alice@mail.test";
		File keyFile = new File(User.getLocalPath() + "/Key/" + User.userName + ".properties");
		FileOperation.writekey("12345678", keyFile, "我的文件");
		FileOperation.writekey("a-much-longer-group-key-of-32-ch", keyFile, "team");

		assertTrue(FileOperation.isKey("我的文件"));
		assertTrue(FileOperation.isKey("team"));
		assertFalse(FileOperation.isKey("other"));

		byte[] own = RSAEncrypt.hexStringToBytes(new String(FileOperation.readKey(keyFile, "我的文件")));
		byte[] team = RSAEncrypt.hexStringToBytes(new String(FileOperation.readKey(keyFile, "team")));
		assertEquals(16, own.length);
		assertEquals(16, team.length);
		assertFalse(java.util.Arrays.equals(own, team));

		// Writing the own space's passphrase under "team" replaces team's earlier value.
		FileOperation.writekey("12345678", keyFile, "team");
		assertArrayEquals(own, RSAEncrypt.hexStringToBytes(new String(FileOperation.readKey(keyFile, "team"))));
		try {
			FileOperation.readKey(keyFile, "other");
			fail("a title without a key must not read");
		} catch (IOException expected) {
		}
	}
}
