/*
 * Tests the key screens end to end: checking and storing a key and mailing it, the "later" path
 * and group keys, the all-keys screen, and importing key files from storage. A GreenMail SMTP
 * server is started on Util's mail host and port before each test and stopped after it, so the
 * mail the app sends can be read back. Cloud.Server provides the file server for login, upload and
 * download. The import test uploads a file, replaces the key, imports the saved key file and
 * checks that the download decrypts again.
 */
package com.ralvono.jmyp;

import static com.ralvono.jmyp.Cloud.click;
import static com.ralvono.jmyp.Cloud.names;
import static com.ralvono.jmyp.Cloud.popup;
import static com.ralvono.jmyp.Cloud.rows;
import static com.ralvono.jmyp.Cloud.toast;
import static com.ralvono.jmyp.Cloud.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.ralvono.etaray.jmyp.R;
import com.ralvono.jmyp.ftp.User;
import com.ralvono.jmyp.ftp.Util;
import com.ralvono.jmyp.tools.FileOperation;
import com.ralvono.jmyp.view.AllKeysActivity;
import com.ralvono.jmyp.view.CloudFilesActivity;
import com.ralvono.jmyp.view.GroupActivity;
import com.ralvono.jmyp.view.ImportKeyActivity;
import com.ralvono.jmyp.view.MainActivity;
import com.ralvono.jmyp.view.SetKeyActivity;
import com.ralvono.jmyp.view.TransferredActivity;

import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class KeyTest {
	@Rule
	public final Cloud.Server server = new Cloud.Server();
	private GreenMail mail;

	@Before
	public void up() throws Exception {
		// Authentication is turned off so the server accepts the app's mail whatever credentials
		// it sends; the port is kept as a string in Util and parsed here.
		mail = new GreenMail(new ServerSetup(Integer.parseInt(Util.MAIL_PORT), Util.MAIL_SERVER, "smtp"))
				.withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
		mail.start();
	}

	@After
	public void down() throws Exception {
		mail.stop();
	}

	/**
	 * Fills both key fields, presses OK and requires the latest toast to equal the message
	 * exactly.
	 */
	private static void type(SetKeyActivity screen, String key, String again, String message) {
		((EditText) screen.findViewById(R.id.key)).setText(key);
		((EditText) screen.findViewById(R.id.checkKey)).setText(again);
		click(screen.findViewById(R.id.okButton));
		assertEquals(message, toast());
	}

	@Test
	public void aKeyIsCheckedStoredAndMailed() throws Exception {
		// Logging in as the seeded user with no key stored leads to SetKeyActivity, as SignInTest
		// also shows.
		Cloud.login(Cloud.ALICE, Cloud.ALICE_PASSWORD);
		SetKeyActivity screen = Cloud.next(SetKeyActivity.class);
		String length = "密钥格式不对，密钥长度不能少于8个字符并且不能超过32个字符";
		// The cases are, in order: empty, mismatched, 7 characters (too short) and 33 characters
		// (too long), so accepted lengths are 8 to 32.
		type(screen, "", "", "密钥不能为空！请重新输入");
		type(screen, "12345678", "12345679", "两次输入不一致！请重新输入");
		type(screen, "1234567", "1234567", length);
		type(screen, "123456789012345678901234567890123", "123456789012345678901234567890123", length);
		File keys = new File(User.getLocalPath(), "Key");
		// The Key directory is replaced by a plain file so that saving fails and the
		// storage-failure message appears.
		assertTrue(keys.delete() && keys.createNewFile());
		type(screen, "12345678", "12345678", "密钥保存失败！请检查存储空间");
		// The directory is put back; the failed attempt must not have stored a key for the own
		// title.
		assertTrue(keys.delete() && keys.mkdir());
		assertFalse(FileOperation.isKey("我的文件"));

		((EditText) screen.findViewById(R.id.key)).setText("12345678");
		((EditText) screen.findViewById(R.id.checkKey)).setText("12345678");
		// The valid key is entered without the type helper, because success is checked by the
		// stored key and the move to MainActivity rather than by a toast.
		click(screen.findViewById(R.id.okButton));
		assertTrue(FileOperation.isKey("我的文件"));
		Cloud.next(MainActivity.class);

		// Waits up to 20000 ms for exactly one message to reach GreenMail.
		assertTrue(mail.waitForIncomingEmail(20000, 1));
		MimeMessage sent = mail.getReceivedMessages()[0];
		assertEquals(Cloud.ALICE, sent.getAllRecipients()[0].toString());
		// The multipart is rebuilt from the raw stream and content type so that the body text and
		// the attachment can be read as separate parts.
		MimeMultipart parts = new MimeMultipart(new ByteArrayDataSource(sent.getRawInputStream(), sent.getContentType()));
		// The mail body must equal the raw resource keymail.txt, read from the source tree
		// relative to the working directory.
		String body = new String(Files.readAllBytes(new File("src/main/res/raw/keymail.txt").toPath()), "UTF-8");
		assertEquals(body, new String(parts.getBodyPart(0).getInputStream().readAllBytes(), "UTF-8"));
		assertEquals(Cloud.ALICE + ".properties", parts.getBodyPart(1).getFileName());
		Properties stored = new Properties(), mailed = new Properties();
		stored.load(new FileInputStream(User.key));
		mailed.load(parts.getBodyPart(1).getInputStream());
		// Comparing as Properties checks the entries only, so line order and comment lines in
		// either file do not matter.
		assertEquals(stored, mailed);
	}

	@Test
	public void laterOpensTheMainScreenAndAGroupKeyOpensTheGroup() throws Exception {
		Cloud.login(Cloud.ALICE, Cloud.ALICE_PASSWORD);
		// The "later" button skips key entry and opens the main screen with no own key stored.
		click(Cloud.next(SetKeyActivity.class).findViewById(R.id.afterButton));
		MainActivity main = Cloud.next(MainActivity.class);
		click(main.findViewById(R.id.groupButton));
		GroupActivity groups = Cloud.next(GroupActivity.class);
		Cloud.open((ListView) groups.findViewById(R.id.groupFile_listview), "family");
		// Confirming the missing-key warning for "family" opens the key screen for that title.
		click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
		SetKeyActivity screen = Cloud.next(SetKeyActivity.class);
		((EditText) screen.findViewById(R.id.key)).setText("family-key");
		((EditText) screen.findViewById(R.id.checkKey)).setText("family-key");
		// With a group title, a valid key goes straight to that group's CloudFilesActivity instead
		// of the main screen.
		click(screen.findViewById(R.id.okButton));
		CloudFilesActivity files = Cloud.next(CloudFilesActivity.class);
		assertEquals("family", files.getIntent().getStringExtra("title"));
		assertTrue(FileOperation.isKey("family"));
		// Only the group key was stored; the own title stays unset because key entry was skipped
		// earlier.
		assertFalse(FileOperation.isKey("我的文件"));
	}

	@Test
	public void allKeysAsksBeforeReplacingAKey() throws Exception {
		MainActivity main = Cloud.main();
		click(main.findViewById(R.id.setbutton));
		click(popup().findViewById(R.id.manageKeysButton));
		AllKeysActivity keys = Cloud.next(AllKeysActivity.class);
		ListView list = rows((ListView) keys.findViewById(R.id.allKeys), 3);
		// The all-keys list shows the own space first and then the groups.
		assertEquals(Arrays.asList("我的文件", "team", "family"), names(list));

		Cloud.open(list, "team");
		// Opening "team" goes straight to the key screen with no warning.
		assertEquals("team", Cloud.next(SetKeyActivity.class).getIntent().getStringExtra("title"));
		Cloud.open(list, "我的文件");
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		// Opening the own title first warns that a key is already set; confirming leads on to the
		// key screen for that title.
		assertTrue(Cloud.shadowMessage(warning).startsWith("您已设置密钥"));
		click(warning.getButton(DialogInterface.BUTTON_POSITIVE));
		assertEquals("我的文件", Cloud.next(SetKeyActivity.class).getIntent().getStringExtra("title"));
	}

	/** Opens a file's popup in the import screen and presses one of its items. */
	private static void fileMenu(ListView list, String name, int item) {
		// The rows call is given the adapter's full count, and the child index is then taken to
		// equal the row's position among the names.
		rows(list, list.getAdapter().getCount());
		click(list.getChildAt(names(list).indexOf(name)).findViewById(R.id.fileButton));
		click(popup().findViewById(item));
	}

	@Test
	public void importedKeysDecryptAndOthersAreRefused() throws Exception {
		MainActivity main = Cloud.main();
		File keys = new File(FileOperation.getSDPath(), "keys");
		keys.mkdirs();
		// The saved file and other.properties have the same content and differ only in name, so
		// the refusal further down depends on the name.
		File saved = new File(keys, Cloud.ALICE + ".properties");
		FileOperation.copyFile(new File(User.key), saved);
		FileOperation.copyFile(new File(User.key), new File(keys, "other.properties"));
		// A 777-byte plain file is uploaded under the current key.
		File plain = Cloud.localFile(new File(FileOperation.getSDPath(), "local"), "p.txt", 777);
		Cloud.upload(main, plain);
		// The key is then replaced, so the file decrypts only after the saved key file is imported
		// back.
		Cloud.setKey("我的文件", "a-new-phone-key");

		click(main.findViewById(R.id.importButton));
		ImportKeyActivity roots = Cloud.next(ImportKeyActivity.class);
		click(roots.findViewById(R.id.backbutton));
		// The first import screen is closed with its back button to check that back at the root
		// finishes the activity.
		assertTrue(roots.isFinishing());
		click(main.findViewById(R.id.importButton));
		ImportKeyActivity screen = Cloud.next(ImportKeyActivity.class);
		ListView list = (ListView) screen.findViewById(R.id.filelist);
		rows(list, 1);
		// The root shows one entry, which is clicked to enter it before the keys folder is opened.
		list.performItemClick(list.getChildAt(0), 0, 0);
		Cloud.open(list, "keys");
		rows(list, 2);
		// Back goes up one level from keys, and keys is then opened again.
		click(screen.findViewById(R.id.backbutton));
		Cloud.open(list, "keys");

		fileMenu(list, "other.properties", R.id.fileitem_import);
		waitFor("the refusal", () -> "密钥文件不符合规范".equals(toast()));
		fileMenu(list, Cloud.ALICE + ".properties", R.id.fileitem_import);
		waitFor("the import", () -> "导入成功！".equals(toast()));
		// After the import, the active key file is byte for byte the saved copy.
		assertArrayEquals(Files.readAllBytes(saved.toPath()), Files.readAllBytes(new File(User.key).toPath()));

		ListView cloud = rows((ListView) main.findViewById(R.id.cloudFile_listview), 1);
		Cloud.longClick(cloud, 0);
		click(popup().findViewById(R.id.main_fileitem_download));
		Cloud.next(TransferredActivity.class);
		File download = new File(User.getLocalPath(), "Download/p.txt");
		// The download is done once it is 777 bytes long and no transfer is running; its content
		// must match the plain file.
		waitFor("the download", () -> download.length() == 777 && Cloud.noneRunning(main));
		assertArrayEquals(Files.readAllBytes(plain.toPath()), Files.readAllBytes(download.toPath()));

		fileMenu(list, "other.properties", R.id.fileitem_del);
		// The delete item removes the key file from storage.
		waitFor("the delete", () -> !new File(keys, "other.properties").exists());
	}
}
