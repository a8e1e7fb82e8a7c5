/*
 * Tests file transfers end to end: a folder is uploaded through the UI and downloaded back,
 * downloads that must fail do fail, and the transfers screen pauses, starts, cancels and clears
 * queued entries. Setup creates "dest" on the server and a local tree "up" holding a.txt (5000
 * bytes), sub/b.bin (9000), empty.txt (0) and readme (100). Queue state is read through FileDAO,
 * and runs are waited on with Cloud.loopRunning and Cloud.noneRunning. The stored sizes follow
 * HeadTest's layout: a 48-byte header plus the content padded to a multiple of 16.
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
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.ralvono.etaray.jmyp.R;
import com.ralvono.jmyp.dao.FileDAO;
import com.ralvono.jmyp.ftp.User;
import com.ralvono.jmyp.tools.FileOperation;
import com.ralvono.jmyp.view.CloudPathActivity;
import com.ralvono.jmyp.view.MainActivity;
import com.ralvono.jmyp.view.SelectLocalFileActivity;
import com.ralvono.jmyp.view.TransferredActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TransferTest {
	@Rule
	public final Cloud.Server server = new Cloud.Server();
	private File up, a, b, empty, readme;

	@Before
	public void up() throws Exception {
		new File(Cloud.server.space(Cloud.ALICE, null), "dest").mkdirs();
		up = new File(FileOperation.getSDPath(), "up");
		a = Cloud.localFile(up, "a.txt", 5000);
		b = Cloud.localFile(new File(up, "sub"), "b.bin", 9000);
		empty = Cloud.localFile(up, "empty.txt", 0);
		readme = Cloud.localFile(up, "readme", 100);
	}


	/**
	 * Returns whether the DAO's list of running and paused entries is as long as its list of
	 * finished ones; the DAO is closed before returning.
	 */
	private static boolean allOver(Activity activity) {
		FileDAO dao = new FileDAO(activity);
		boolean over = dao.getIngAndPasteFiles().size() == dao.getOverFiles().size();
		dao.close();
		return over;
	}

	private static void same(File expected, File actual) throws Exception {
		// The actual path is the assertion message, so a failure names the file that differs.
		assertArrayEquals(actual.getPath(), Files.readAllBytes(expected.toPath()), Files.readAllBytes(actual.toPath()));
	}

	@Test
	public void uploadAFileAndAFolderThenDownloadThemBack() throws Exception {
		MainActivity main = Cloud.main();
		// The own space starts with one row, the "dest" folder.
		ListView cloud = rows((ListView) main.findViewById(R.id.cloudFile_listview), 1);
		click(main.findViewById(R.id.main_upload));
		SelectLocalFileActivity select = Cloud.next(SelectLocalFileActivity.class);
		ListView local = (ListView) select.findViewById(R.id.filelist);
		rows(local, 1);
		local.performItemClick(local.getChildAt(0), 0, 0);
		Cloud.open(local, "up");
		// Inside "up" there are four entries: a.txt, empty.txt, readme and the sub folder.
		rows(local, 4);
		click(select.findViewById(R.id.allchecked));

		click(select.findViewById(R.id.btncloudpath));
		// The result intent is captured before Cloud.next takes the started activity, because
		// Robolectric does not pass a result between activities on its own; it is handed back by
		// hand further down.
		Intent pick = shadowOf(select).peekNextStartedActivityForResult().intent;
		CloudPathActivity path = Cloud.next(CloudPathActivity.class);
		Cloud.open((ListView) path.findViewById(R.id.CloudPath_listview), "dest");
		// The path title changes to /dest/ once the folder is opened, and only then is OK pressed.
		waitFor("/dest/", () -> "/dest/".equals(((android.widget.TextView) path.findViewById(R.id.cloudPathTitle)).getText().toString()));
		click(path.findViewById(R.id.okButton));
		shadowOf(select).receiveResult(pick, Activity.RESULT_OK, shadowOf(path).getResultIntent());

		click(select.findViewById(R.id.btnupload));
		TransferredActivity transfers = Cloud.next(TransferredActivity.class);
		// The old adapter is kept so the wait also requires the cloud list to be reloaded with a
		// new one.
		Object listed = cloud.getAdapter();
		waitFor("uploads", () -> allOver(transfers) && Cloud.stored(null, "dest/sub/b.bin").length == 1
				&& cloud.getAdapter() != listed);
		byte[] stored = Files.readAllBytes(Cloud.stored(null, "dest/a.txt")[0].toPath());
		// 5000 is 312*16 + 8, so 8 bytes of padding bring it to 5008, plus the 48-byte header.
		assertEquals(48 + 5000 + 8, stored.length);
		// Bytes 48..5047 differ from the plain file, so the stored content is encrypted.
		assertFalse(Arrays.equals(Files.readAllBytes(a.toPath()), Arrays.copyOfRange(stored, 48, 5048)));
		// An empty file is stored as the header alone.
		assertEquals(48, Cloud.stored(null, "dest/empty.txt")[0].length());

		// The cloud root still shows only "dest", and downloading that row fetches the whole
		// folder.
		rows(cloud, 1);
		Cloud.longClick(cloud, 0);
		click(popup().findViewById(R.id.main_fileitem_download));
		TransferredActivity downloads = Cloud.next(TransferredActivity.class);
		File download = new File(User.getLocalPath(), "Download");
		waitFor("downloads", () -> allOver(downloads) && new File(download, "sub/b.bin").exists() && !Cloud.loopRunning());
		same(a, new File(download, "a.txt"));
		same(b, new File(download, "sub/b.bin"));
		same(empty, new File(download, "empty.txt"));
		same(readme, new File(download, "readme"));

		// a second download takes new names beside the first copies, in their own folders
		Cloud.longClick(rows(cloud, 1), 0);
		click(popup().findViewById(R.id.main_fileitem_download));
		TransferredActivity again = Cloud.next(TransferredActivity.class);
		waitFor("downloads again", () -> allOver(again) && new File(download, "sub/b(1).bin").exists()
				&& new File(download, "readme(1)").exists() && !Cloud.loopRunning());
		same(b, new File(download, "sub/b(1).bin"));
		same(readme, new File(download, "readme(1)"));

		// With a different key in place the download must fail, leaving no third copy of a.txt and
		// the first copies untouched.
		Cloud.setKey("我的文件", "another-key");
		Cloud.longClick(rows(cloud, 1), 0);
		click(popup().findViewById(R.id.main_fileitem_download));
		TransferredActivity wrong = Cloud.next(TransferredActivity.class);
		waitFor("the failure", () -> "下载失败！请确保已设置密钥并拥有良好的网络连接！".equals(Cloud.toast())
				&& Cloud.noneRunning(wrong));
		assertFalse(new File(download, "a(2).txt").exists());
		same(b, new File(download, "sub/b.bin"));
	}

	@Test
	public void aCloudFileShorterThanItsHeaderFailsToDownload() throws Exception {
		// 10 bytes is shorter than the 48-byte header, so the download has to fail and leave no
		// local file.
		Cloud.put(null, "short.bin", 10, System.currentTimeMillis());
		MainActivity main = Cloud.main();
		// Two rows are listed, "dest" and short.bin.
		ListView cloud = rows((ListView) main.findViewById(R.id.cloudFile_listview), 2);
		Cloud.longClick(cloud, names(cloud).indexOf("short.bin"));
		click(popup().findViewById(R.id.main_fileitem_download));
		TransferredActivity screen = Cloud.next(TransferredActivity.class);
		waitFor("the failure", () -> "下载失败！请确保已设置密钥并拥有良好的网络连接！".equals(Cloud.toast())
				&& Cloud.noneRunning(screen));
		assertFalse(new File(User.getLocalPath(), "Download/short.bin").exists());
	}

	private static android.view.View row(TransferredActivity screen, int row, int view) {
		// Returns the view with the given id inside one row of the progress list, after rows is
		// given the adapter's full count.
		return rows(screen.progressListView, screen.progressListView.getAdapter().getCount()).getChildAt(row).findViewById(view);
	}

	/**
	 * Returns the queue state of the first running-or-paused entry with this name, or null when
	 * none matches; the DAO is closed in finally on both paths.
	 */
	private static String state(Activity activity, String name) {
		FileDAO dao = new FileDAO(activity);
		try {
			for (com.ralvono.jmyp.tools.LoadFile f : dao.getIngAndPasteFiles())
				if (f.getName().equals(name))
					return f.getState();
			return null;
		} finally {
			dao.close();
		}
	}

	@Test
	public void theTransfersScreenPausesStartsCancelsAndClears() throws Exception {
		MainActivity main = Cloud.main();
		FileDAO dao = new FileDAO(main);
		// Uploads are queued straight through the DAO with the type "上传" (upload), the own space
		// title and /dest/ as target, and without going through the UI.
		for (String name : new String[] { "a.txt", "empty.txt" })
			dao.AddFile(name, up.getPath(), "上传", "我的文件", "/dest/", "/dest/");
		dao.AddFile("b.bin", new File(up, "sub").getPath(), "上传", "我的文件", "/dest/", "/dest/");
		dao.close();
		click(main.findViewById(R.id.main_load));
		TransferredActivity screen = Cloud.next(TransferredActivity.class);
		// Entries queued this way start paused, in the "paste" state.
		assertEquals("paste", state(screen, "a.txt"));

		// resume and at once pause the first row: nothing runs
		android.view.View first = row(screen, 0, R.id.state);
		// Each click on a row's state view toggles it between "ing" and "paste".
		first.performClick();
		assertEquals("ing", state(screen, "a.txt"));
		first.performClick();
		assertEquals("paste", state(screen, "a.txt"));
		// start all and at once pause all: nothing runs
		screen.findViewById(R.id.transfer_allstart).performClick();
		assertEquals("ing", state(screen, "b.bin"));
		screen.findViewById(R.id.transfer_allpaste).performClick();
		waitFor("the queue to settle", () -> !Cloud.loopRunning());
		assertEquals("paste", state(screen, "b.bin"));
		// Starting all and pausing all at once stores nothing on the server.
		assertEquals(0, Cloud.stored(null, "dest/a.txt").length);

		// Cancelling the second row, empty.txt, removes its entry, leaving two rows.
		click(row(screen, 1, R.id.cancel));
		assertEquals(null, state(screen, "empty.txt"));
		assertEquals(2, screen.progressListView.getAdapter().getCount());
		waitFor("the queue to settle", () -> !Cloud.loopRunning());

		click(screen.findViewById(R.id.transfer_allstart));
		waitFor("uploads", () -> "over".equals(state(screen, "a.txt")) && "over".equals(state(screen, "b.bin")));
		assertEquals(1, Cloud.stored(null, "dest/b.bin").length);
		// b.bin uploads, while the cancelled empty.txt is never stored.
		assertEquals(0, Cloud.stored(null, "dest/empty.txt").length);

		click(screen.findViewById(R.id.cleanButton));
		// Clearing removes the finished entries from both the screen and the DAO.
		assertEquals(0, screen.progressListView.getAdapter().getCount());
		assertEquals(null, state(screen, "a.txt"));

		// an upload and a download paused half-way keep nothing, and start again in full
		File big = Cloud.localFile(up, "big.bin", 4 << 20);
		dao = new FileDAO(main);
		// Empty target paths put the upload at the space root, so it is stored as big.bin there.
		dao.AddFile("big.bin", up.getPath(), "上传", "我的文件", "", "");
		dao.close();
		// The upload counts as under way once its partial stored copy passes 65536 bytes, and as
		// dropped once no copy is stored.
		pauseHalfWay(screen, () -> Cloud.stored(null, "big.bin").length == 1 && Cloud.stored(null, "big.bin")[0].length() > 65536,
				() -> Cloud.stored(null, "big.bin").length == 0);
		click(screen.findViewById(R.id.transfer_allstart));
		waitFor("the upload", () -> "over".equals(state(screen, "big.bin")) && !Cloud.loopRunning());
		assertEquals(1, Cloud.stored(null, "big.bin").length);
		// 4194304 is a multiple of 16, so the stored file is the header plus the content with no
		// padding.
		assertEquals(48 + (4 << 20), Cloud.stored(null, "big.bin")[0].length());

		click(screen.findViewById(R.id.cleanButton));
		dao = new FileDAO(main);
		// A download of big.bin from "/" into the local Download folder is queued with the type
		// "下载" (download).
		dao.AddFile("big.bin", new File(User.getLocalPath(), "Download").getPath(), "下载", "我的文件", "/", "/");
		dao.close();
		File back = new File(User.getLocalPath(), "Download/big.bin");
		// A paused download must delete its partial local file before the full run starts again.
		pauseHalfWay(screen, () -> back.length() > 65536, () -> !back.exists());
		click(screen.findViewById(R.id.transfer_allstart));
		waitFor("the download", () -> "over".equals(state(screen, "big.bin")) && !Cloud.loopRunning());
		same(big, back);
	}

	/** Starts all, pauses all once the transfer is under way, and waits for the queue to stop. */
	private static void pauseHalfWay(TransferredActivity screen, BooleanSupplier underWay, BooleanSupplier dropped)
			throws InterruptedException {
		click(screen.findViewById(R.id.transfer_allstart));
		// Polls every millisecond for at most 20000 ms; if the deadline passes, the queue is
		// paused anyway.
		long end = System.currentTimeMillis() + 20000;
		while (!underWay.getAsBoolean() && System.currentTimeMillis() < end)
			Thread.sleep(1);
		screen.findViewById(R.id.transfer_allpaste).performClick();
		waitFor("the queue to stop", () -> !Cloud.loopRunning() && dropped.getAsBoolean());
		// After the pause the entry is left paused, not finished or removed.
		assertEquals("paste", state(screen, "big.bin"));
	}
}
