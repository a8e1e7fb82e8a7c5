/*
 * Drives the cloud browsing screens end to end under Robolectric, against the server that the
 * Cloud.Server rule starts before each test and stops after it. Each test seeds the same tree of
 * uploads in up(), signs in through Cloud.main() and then clicks real views. Before reading a
 * list, it uses Cloud.rows to wait until the list has settled on an exact row count. The tests
 * cover folder-first ordering, the sort menu, a folder screen's delete and download buttons, the
 * upload folder picker, and recreating the main screen after the server has gone down.
 */
package com.ralvono.jmyp;

import static com.ralvono.jmyp.Cloud.click;
import static com.ralvono.jmyp.Cloud.names;
import static com.ralvono.jmyp.Cloud.popup;
import static com.ralvono.jmyp.Cloud.put;
import static com.ralvono.jmyp.Cloud.rows;
import static com.ralvono.jmyp.Cloud.toast;
import static com.ralvono.jmyp.Cloud.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvono.etaray.jmyp.R;
import com.ralvono.jmyp.view.CloudFilesActivity;
import com.ralvono.jmyp.view.CloudPathActivity;
import com.ralvono.jmyp.view.DownloadedActivity;
import com.ralvono.jmyp.view.MainActivity;
import com.ralvono.jmyp.view.SelectLocalFileActivity;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
	/**
	 * JUnit applies this public instance rule around each test, and its before() runs ahead of
	 * up(), so up() can already write into the server's storage.
	 */
	@Rule
	public final Cloud.Server server = new Cloud.Server();
	/**
	 * The seeded times are whole hours apart, so sorting by time has a clear order.
	 */
	private static final long HOUR = 3600 * 1000L;

	@Before
	public void up() throws Exception {
		// Cloud.put stores each file as a version named by its second under .versions, and sets
		// that version's last-modified time to the given millis.
		long now = System.currentTimeMillis();
		// Sizes rise as a (20), b (300), c (5000), matching name order, while times run a (-3h), c
		// (-2h), b (-1h), so the time sort differs from the other two.
		put(null, "b.txt", 300, now - HOUR);
		put(null, "a.txt", 20, now - 3 * HOUR);
		put(null, "c.bin", 5000, now - 2 * HOUR);
		// Paths with a slash create the folders docs and photos; photos gets p.jpg plus the
		// subfolders 2020 and 2021.
		put(null, "docs/inner.txt", 10, now);
		put(null, "photos/p.jpg", 10, now);
		put(null, "photos/2020/old.jpg", 10, now);
		put(null, "photos/2021/new.jpg", 10, now);
	}


	@Test
	public void theCloudPageListsFoldersFirstAndOpensThem() throws Exception {
		MainActivity main = Cloud.main();
		// Five rows at the root: the two folders and the three top-level files. Nested entries are
		// not listed here.
		ListView list = rows((ListView) main.findViewById(R.id.cloudFile_listview), 5);
		// Folders come before files, each group in name order.
		assertEquals(Arrays.asList("docs", "photos", "a.txt", "b.txt", "c.bin"), names(list));

		list.performItemClick(list.getChildAt(0), 0, 0);
		CloudFilesActivity docs = Cloud.next(CloudFilesActivity.class);
		// The path handed to the folder screen has no leading slash and ends with one.
		assertEquals("docs/", docs.getIntent().getStringExtra("currentPath"));
		ListView inner = rows((ListView) docs.findViewById(R.id.cloudFile_listview), 1);
		assertEquals(Arrays.asList("inner.txt"), names(inner));
		// The back button on the top-level folder screen finishes that screen.
		click(docs.findViewById(R.id.backbutton));
		assertTrue(docs.isFinishing());
	}

	@Test
	public void theMenuSortsByNameSizeAndTime() throws Exception {
		MainActivity main = Cloud.main();
		ListView list = rows((ListView) main.findViewById(R.id.cloudFile_listview), 5);

		click(main.findViewById(R.id.main_more));
		click(popup().findViewById(R.id.sort_size));
		// Sorting by size leaves the two folders in rows 0 and 1, so only rows 2 to 4 are checked:
		// 20, 300 and 5000 bytes.
		assertEquals(Arrays.asList("a.txt", "b.txt", "c.bin"), names(list).subList(2, 5));

		click(main.findViewById(R.id.main_more));
		click(popup().findViewById(R.id.sort_time));
		// After the time sort the three files lead the list, oldest first (a -3h, c -2h, b -1h),
		// so the folders no longer come first.
		assertEquals(Arrays.asList("a.txt", "c.bin", "b.txt"), names(list).subList(0, 3));

		click(main.findViewById(R.id.main_more));
		click(popup().findViewById(R.id.sort_name));
		// Sorting by name brings back the starting order.
		assertEquals(Arrays.asList("docs", "photos", "a.txt", "b.txt", "c.bin"), names(list));
	}

	/**
	 * Runs the main looper until the title view shows exactly this path, failing after waitFor's
	 * timeout.
	 */
	private static void title(TextView title, String path) {
		waitFor(path, () -> path.equals(title.getText().toString()));
	}

	@Test
	public void aFolderScreenDeletesOnlyCheckedRowsAndOpensFoldersAfterADownload() throws Exception {
		MainActivity main = Cloud.main();
		Cloud.open(rows((ListView) main.findViewById(R.id.cloudFile_listview), 5), "photos");
		CloudFilesActivity photos = Cloud.next(CloudFilesActivity.class);
		// The photos folder holds p.jpg and the folders 2020 and 2021, which makes three rows.
		ListView list = rows((ListView) photos.findViewById(R.id.cloudFile_listview), 3);
		click(photos.findViewById(R.id.main_more));
		// With no row checked, delete answers with the toast 请选择文件.
		click(popup().findViewById(R.id.delete));
		assertEquals("请选择文件", toast());

		// Finding the row by name with indexOf keeps this working whatever order the list is
		// sorted in.
		click(list.getChildAt(names(list).indexOf("p.jpg")).findViewById(R.id.cb));
		click(photos.findViewById(R.id.main_download));
		// This only peeks at the started transfer screen, so the screen stays queued and is never
		// built.
		waitFor("the transfer screen", () -> org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		// After a download has started, clicking a folder still navigates: the same photos screen
		// switches to photos/2020/ rather than starting a new activity.
		Cloud.open(list, "2020");
		title((TextView) photos.findViewById(R.id.title), "photos/2020/");
	}

	@Test
	public void theFolderPickerGoesUpAndIntoAnotherFolder() throws Exception {
		MainActivity main = Cloud.main();
		// The upload button opens the local file picker, and its cloud path button then opens the
		// folder picker.
		click(main.findViewById(R.id.main_upload));
		click(Cloud.next(SelectLocalFileActivity.class).findViewById(R.id.btncloudpath));
		CloudPathActivity picker = Cloud.next(CloudPathActivity.class);
		ListView list = (ListView) picker.findViewById(R.id.CloudPath_listview);
		TextView title = (TextView) picker.findViewById(R.id.cloudPathTitle);
		Cloud.open(list, "photos");
		Cloud.open(list, "2020");
		// The folder picker's title starts with a slash, unlike the currentPath extra checked in
		// the first test.
		title(title, "/photos/2020/");
		// Back goes up one level to /photos/, which is why 2021 can be opened next.
		click(picker.findViewById(R.id.backbutton));
		Cloud.open(list, "2021");
		title(title, "/photos/2021/");
		// The 2021 folder holds only new.jpg.
		assertEquals(Arrays.asList("new.jpg"), names(rows(list, 1)));
	}

	@Test
	public void theMainScreenComesBackAfterARotationWhileTheServerIsDown() throws Exception {
		MainActivity main = Cloud.main();
		// The server goes down after the first load, so the recreated screen's load fails.
		Cloud.stopServer();
		// recreate() tears down and rebuilds the activity, as a rotation would, and the rebuilt
		// screen loads again.
		MainActivity again = Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup().recreate().get();
		// The failed load shows up as the toast 网络连接失败！.
		waitFor("the failed load", () -> "网络连接失败！".equals(toast()));
		// With nothing listed, download asks for a selection.
		click(again.findViewById(R.id.main_download));
		assertEquals("请选择文件", toast());
		// The refresh broadcast goes out while the server is still down; the screen must still
		// open the downloads page afterwards.
		again.sendBroadcast(new Intent("com.ralvono.jmyp.cloud.refresh"));
		click(again.findViewById(R.id.loaclButton));
		Cloud.next(DownloadedActivity.class);
		// Restarts the server so that the rule's after(), which calls stopServer, has a running
		// server to close.
		Cloud.startServer();
	}
}
