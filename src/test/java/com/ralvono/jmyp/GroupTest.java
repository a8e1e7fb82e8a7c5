/*
 * Tests that the group button lists the user's groups and that opening a group depends on whether
 * a key is stored for its title. A file is seeded into the "team" space and a key is stored only
 * for "team". Opening "family" shows a warning whose confirm button leads to SetKeyActivity for
 * that title, while opening "team" goes straight to its files.
 */
package com.ralvono.jmyp;

import static com.ralvono.jmyp.Cloud.click;
import static com.ralvono.jmyp.Cloud.names;
import static com.ralvono.jmyp.Cloud.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import com.ralvono.etaray.jmyp.R;
import com.ralvono.jmyp.view.CloudFilesActivity;
import com.ralvono.jmyp.view.GroupActivity;
import com.ralvono.jmyp.view.MainActivity;
import com.ralvono.jmyp.view.SetKeyActivity;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class GroupTest {
	@Rule
	public final Cloud.Server server = new Cloud.Server();


	@Test
	public void groupsListAndOpenUnderTheGroupLogin() throws Exception {
		// Passing "team" as the first argument seeds that group's space; the other tests pass null
		// for the user's own space.
		Cloud.put("team", "shared.txt", 10, System.currentTimeMillis());
		MainActivity main = Cloud.main();
		// Only "team" gets a key, so the two groups take different paths when they are opened
		// below.
		Cloud.setKey("team", "team-key-123");
		click(main.findViewById(R.id.groupButton));
		GroupActivity groups = Cloud.next(GroupActivity.class);
		ListView list = rows((ListView) groups.findViewById(R.id.groupFile_listview), 2);
		// The groups appear in the same order as the comma-joined User.groups value that
		// SignInTest checks, "team,family".
		assertEquals(Arrays.asList("team", "family"), names(list));

		Cloud.open(list, "family");
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("密钥尚未设置！请先设置密钥！", Cloud.shadowMessage(warning));
		click(warning.getButton(DialogInterface.BUTTON_POSITIVE));
		SetKeyActivity setKey = Cloud.next(SetKeyActivity.class);
		assertEquals("family", setKey.getIntent().getStringExtra("title"));
		// The isjump extra is set when key entry is reached from a group, as opposed to from
		// login.
		assertTrue(setKey.getIntent().getBooleanExtra("isjump", false));

		// The same group list is used again; the earlier SetKeyActivity was already taken by
		// Cloud.next.
		Cloud.open(list, "team");
		CloudFilesActivity files = Cloud.next(CloudFilesActivity.class);
		assertEquals("team", files.getIntent().getStringExtra("title"));
		// The group's file list shows only what was seeded into the team space.
		assertEquals(Arrays.asList("shared.txt"), names(rows((ListView) files.findViewById(R.id.cloudFile_listview), 1)));
	}
}
