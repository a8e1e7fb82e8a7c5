/*
 * Tests DownloadedActivity, which lists the user's local Download folder, and round trips from it
 * to the cloud and back. up() creates dest on the server, signs in, writes three local entries and
 * opens the screen once it shows three rows. uploadIntoDest goes through a row's menu, the space
 * list and CloudPathActivity. It passes the picker's result back to the space screen by hand,
 * because the two screens are built separately.
 */
package com.ralvono.jmyp;

import static com.ralvono.jmyp.Cloud.click;
import static com.ralvono.jmyp.Cloud.names;
import static com.ralvono.jmyp.Cloud.popup;
import static com.ralvono.jmyp.Cloud.rows;
import static com.ralvono.jmyp.Cloud.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvono.etaray.jmyp.R;
import com.ralvono.jmyp.ftp.User;
import com.ralvono.jmyp.view.CloudPathActivity;
import com.ralvono.jmyp.view.DownloadedActivity;
import com.ralvono.jmyp.view.MainActivity;
import com.ralvono.jmyp.view.TransferredActivity;
import com.ralvono.jmyp.view.UploadAimActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadedTest {
	@Rule
	public final Cloud.Server server = new Cloud.Server();
	private MainActivity main;
	private File download, b;
	private DownloadedActivity screen;
	private ListView list;

	@Before
	public void up() throws Exception {
		// dest has to exist on the server before sign-in so the folder picker can list it.
		new File(Cloud.server.space(Cloud.ALICE, null), "dest").mkdirs();
		main = Cloud.main();
		download = new File(User.getLocalPath(), "Download");
		// b.txt is 2048 bytes, so its size reads 2.0 KB, and the later download is compared with
		// it.
		b = Cloud.localFile(download, "b.txt", 2048);
		Cloud.localFile(download, "a.txt", 10);
		Cloud.localFile(new File(download, "dir"), "inner.txt", 10);
		click(main.findViewById(R.id.loaclButton));
		screen = Cloud.next(DownloadedActivity.class);
		// Three rows: the dir folder, a.txt and b.txt.
		list = rows((ListView) screen.findViewById(R.id.filelist), 3);
	}


	private String text(int row, int view) {
		return ((TextView) list.getChildAt(row).findViewById(view)).getText().toString();
	}

	@Test
	public void theDownloadsListFoldersFirstAndOpenThem() {
		assertEquals(Arrays.asList("dir", "a.txt", "b.txt"), names(list));
		// Row 2 is b.txt; the size text ends with a space.
		assertEquals("2.0 KB ", text(2, R.id.fileSize));
		// The time reads as yyyy-MM-dd HH:mm and may have trailing whitespace.
		assertTrue(text(2, R.id.updateTime).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d\\s*"));
		Cloud.open(list, "dir");
		assertEquals(Arrays.asList("inner.txt"), names(rows(list, 1)));
		// The path shown is relative to the Download folder.
		assertEquals("/dir", ((TextView) screen.findViewById(R.id.textview_filepath)).getText().toString());
		// The first back returns to the top level, and the second finishes the screen.
		click(screen.findViewById(R.id.backbutton));
		assertEquals(Arrays.asList("dir", "a.txt", "b.txt"), names(rows(list, 3)));
		click(screen.findViewById(R.id.backbutton));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void deleteFromARowMenu() {
		// Row 1 is a.txt.
		Cloud.longClick(list, 1);
		click(popup().findViewById(R.id.fileitem_del));
		// The list refreshes after the delete, so the test waits until a.txt is gone from the
		// rows.
		waitFor("a.txt gone", () -> names(list).equals(Arrays.asList("dir", "b.txt")));
		assertFalse(new File(download, "a.txt").exists());
	}

	/** Uploads a row through its menu into 我的文件's dest folder, as picked in the folder screen. */
	private void uploadIntoDest(int row) {
		Cloud.longClick(list, row);
		click(popup().findViewById(R.id.fileitem_upload));
		UploadAimActivity aim = Cloud.next(UploadAimActivity.class);
		ListView spaces = rows((ListView) aim.findViewById(R.id.groupFile_listview), 3);
		// Three spaces, with alice's own 我的文件 first.
		assertEquals(Arrays.asList("我的文件", "team", "family"), names(spaces));
		Cloud.open(spaces, "我的文件");
		// The request intent is kept before next() takes the started activity, because
		// receiveResult needs it to route the picker's result.
		Intent pick = shadowOf(aim).peekNextStartedActivityForResult().intent;
		CloudPathActivity path = Cloud.next(CloudPathActivity.class);
		Cloud.open((ListView) path.findViewById(R.id.CloudPath_listview), "dest");
		waitFor("/dest/", () -> "/dest/".equals(((TextView) path.findViewById(R.id.cloudPathTitle)).getText().toString()));
		click(path.findViewById(R.id.okButton));
		// Hands the picker's result intent back to the space screen as RESULT_OK, which starts the
		// upload.
		shadowOf(aim).receiveResult(pick, Activity.RESULT_OK, shadowOf(path).getResultIntent());
		Cloud.next(TransferredActivity.class);
	}

	@Test
	public void uploadFromARowMenuIntoAPickedFolder() throws Exception {
		uploadIntoDest(2);
		waitFor("the upload", () -> Cloud.stored(null, "dest/b.txt").length == 1 && Cloud.noneRunning(main));
		byte[] stored = Files.readAllBytes(Cloud.stored(null, "dest/b.txt")[0].toPath());
		// The stored version is 48 bytes longer than the 2048-byte file, and the remaining bytes
		// differ from the original.
		assertEquals(48 + 2048, stored.length);
		assertFalse(Arrays.equals(Files.readAllBytes(b.toPath()), Arrays.copyOfRange(stored, 48, stored.length)));

		// The root now holds only dest; downloading that row brings b.txt back as b(1).txt, since
		// b.txt already exists in Download.
		ListView cloud = rows((ListView) main.findViewById(R.id.cloudFile_listview), 1);
		Cloud.longClick(cloud, 0);
		click(popup().findViewById(R.id.main_fileitem_download));
		Cloud.next(TransferredActivity.class);
		File back = new File(download, "b(1).txt");
		waitFor("the download", () -> back.length() == 2048 && Cloud.noneRunning(main));
		// The downloaded bytes match the original file exactly.
		assertArrayEquals(Files.readAllBytes(b.toPath()), Files.readAllBytes(back.toPath()));

		// Row 0 is the dir folder, and it lands as dest/dir with its file inside.
		uploadIntoDest(0);
		waitFor("the folder upload", () -> Cloud.stored(null, "dest/dir/inner.txt").length == 1 && Cloud.noneRunning(main));
		// inner.txt's 10 bytes are padded to 16, plus the same 48 extra bytes.
		assertEquals(48 + 16, Cloud.stored(null, "dest/dir/inner.txt")[0].length());
	}
}
