/*
 * Tests how the main cloud file screen handles folders, run under Robolectric against the
 * Cloud.Server rule. Setup seeds the user's own space with a.txt, a folder "full" that holds files
 * at two depths, and the auto-backup folder, then opens the main screen. The tests cover creating
 * a folder from the menu, renaming through a broadcast, deleting a file and a non-empty folder,
 * and refusing to delete the auto-backup folder. After each action the test polls with waitFor
 * until the server's directory or the list's names match, and then checks the row count.
 */
package com.ralvono.jmyp;

import static com.ralvono.jmyp.Cloud.click;
import static com.ralvono.jmyp.Cloud.names;
import static com.ralvono.jmyp.Cloud.popup;
import static com.ralvono.jmyp.Cloud.put;
import static com.ralvono.jmyp.Cloud.rows;
import static com.ralvono.jmyp.Cloud.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.ralvono.etaray.jmyp.R;
import com.ralvono.jmyp.view.MainActivity;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FolderTest {
	/**
	 * JUnit only applies a rule held in a public field, so each test runs inside Cloud.Server's
	 * setup and teardown.
	 */
	@Rule
	public final Cloud.Server server = new Cloud.Server();
	private MainActivity main;
	private ListView list;
	private File space;

	@Before
	public void up() throws Exception {
		// One timestamp is shared so that every seeded entry carries the same modification time.
		long now = System.currentTimeMillis();
		put(null, "a.txt", 20, now);
		// "full" gets one file directly and another one level deeper, so deleting it has to remove
		// a folder that holds both files and a subfolder.
		put(null, "full/one.txt", 10, now);
		put(null, "full/deeper/two.txt", 10, now);
		// The auto-backup folder is created directly on the server's disk as an empty directory;
		// mkdirs also creates the space root if it does not exist yet.
		new File(Cloud.server.space(Cloud.ALICE, null), "我的自动备份文件夹").mkdirs();
		main = Cloud.main();
		// Only top-level entries are listed, so the three rows are a.txt, full and the auto-backup
		// folder, not the nested files.
		list = rows((ListView) main.findViewById(R.id.cloudFile_listview), 3);
		space = Cloud.server.space(Cloud.ALICE, null);
	}


	/**
	 * Finds the row by its shown name, long-presses it to open the item popup and presses delete;
	 * a name that is not listed gives index -1.
	 */
	private void deleteRow(String name) {
		int row = names(list).indexOf(name);
		Cloud.longClick(list, row);
		click(popup().findViewById(R.id.main_fileitem_delete));
	}

	@Test
	public void newFolderFromTheMenu() {
		click(main.findViewById(R.id.main_more));
		click(popup().findViewById(R.id.newfold));
		// The menu item opens an AlertDialog whose text field has the id rename; getLatestDialog
		// returns the dialog that was shown last.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.rename)).setText("新文件夹");
		click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
		// The folder is created on the server asynchronously, so the test polls the disk instead
		// of checking right away.
		waitFor("the new folder", () -> new File(space, "新文件夹").isDirectory());
		// The list grows from three rows to four once it shows the new folder.
		rows(list, 4);
	}

	@Test
	public void renameThroughTheServiceBroadcast() {
		// The rename arrives as a broadcast with the old name, the new name, the space title and
		// the path "/", and not through the UI.
		Intent rename = new Intent("com.ralvono.jmyp.service.rename");
		rename.putExtra("filename", "a.txt");
		rename.putExtra("rename", "b.txt");
		rename.putExtra("title", "我的文件");
		rename.putExtra("currentPath", "/");
		main.sendBroadcast(rename);
		waitFor("the rename", () -> names(list).contains("b.txt"));
		// After the rename, no stored copy is left under the old name in the own space.
		assertEquals(0, Cloud.stored(null, "a.txt").length);
	}

	@Test
	public void deleteAFileAndAFolderHoldingFiles() {
		deleteRow("a.txt");
		// Deleting a.txt leaves two rows, full and the auto-backup folder.
		waitFor("a.txt gone", () -> Cloud.stored(null, "a.txt").length == 0 && names(list).size() == 2);
		deleteRow("full");
		waitFor("full gone", () -> !new File(space, "full").exists());
		// Only the auto-backup folder remains once full and its nested files are gone.
		rows(list, 1);
	}

	@Test
	public void theAutoBackupFolderIsRefused() {
		// The delete is refused with a dialog saying the auto-backup folder cannot be deleted.
		deleteRow("我的自动备份文件夹");
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("该文件夹是自动备份文件夹，不能被删除！", Cloud.shadowMessage(alert));
		assertTrue(new File(space, "我的自动备份文件夹").isDirectory());
		// The folder is still on disk and the list is unchanged, with folders ahead of files:
		// full, the auto-backup folder, then a.txt.
		assertEquals(Arrays.asList("full", "我的自动备份文件夹", "a.txt"), names(list));
	}
}
