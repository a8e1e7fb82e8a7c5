/*
 * Checks the version history of a cloud file in a Robolectric run against the local test server
 * that the Cloud.Server rule provides. Two uploads under the name v are made: one from a 100-byte
 * local file and one from a 3000-byte local file. The single cloud row then opens a history with
 * two versions, listed oldest first. The oldest version is downloaded twice. The newest is then
 * deleted, and the check confirms that only the 160-byte stored version is left.
 */
package com.ralvono.jmyp;

import static com.ralvono.jmyp.Cloud.click;
import static com.ralvono.jmyp.Cloud.popup;
import static com.ralvono.jmyp.Cloud.rows;
import static com.ralvono.jmyp.Cloud.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.ralvono.etaray.jmyp.R;
import com.ralvono.jmyp.ftp.User;
import com.ralvono.jmyp.tools.FileOperation;
import com.ralvono.jmyp.view.MainActivity;
import com.ralvono.jmyp.view.TransferredActivity;
import com.ralvono.jmyp.view.VersionHistoryActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VersionTest {
	@Rule
	public final Cloud.Server server = new Cloud.Server();


	/** Downloads the version in the first row and waits for it to land in Download under name. */
	private static void downloadOldest(ListView versions, String name, byte[] bytes) throws Exception {
		Cloud.longClick(versions, 0);
		click(popup().findViewById(R.id.version_download));
		Cloud.next(TransferredActivity.class);
		File download = new File(User.getLocalPath(), "Download/" + name);
		// Both conditions must hold at once, so the bytes are compared only once the file is
		// complete and Cloud.loopRunning reports false.
		waitFor(name, () -> download.length() == bytes.length && !Cloud.loopRunning());
		assertArrayEquals(bytes, Files.readAllBytes(download.toPath()));
		// the refresh at the transfer's end reloads the list
		rows(versions, 2);
	}

	@Test
	public void twoUploadsOfOneNameKeepTwoVersions() throws Exception {
		MainActivity main = Cloud.main();
		File dir = new File(FileOperation.getSDPath(), "local");
		// The bytes are read here because the upload below calls localFile on the same name v
		// again, which leaves these bytes as the only copy of the first upload's content.
		byte[] first = Files.readAllBytes(Cloud.localFile(dir, "v", 100).toPath());
		Cloud.upload(main, new File(dir, "v"));
		Cloud.upload(main, Cloud.localFile(dir, "v", 3000));

		// Only one row is expected, because both uploads share the name v.
		ListView cloud = rows((ListView) main.findViewById(R.id.cloudFile_listview), 1);
		Cloud.longClick(cloud, 0);
		click(popup().findViewById(R.id.main_fileitem_version));
		VersionHistoryActivity history = Cloud.next(VersionHistoryActivity.class);
		ListView versions = rows((ListView) history.findViewById(R.id.version_listview), 2);
		// Row 0 is the oldest upload. The shown sizes are those of the stored uploads, so the
		// 100-byte file appears as "160.0 B ". The trailing space is part of the text.
		assertEquals("160.0 B ", ((TextView) versions.getChildAt(0).findViewById(R.id.fileSize)).getText().toString());
		assertEquals("3.0 KB ", ((TextView) versions.getChildAt(1).findViewById(R.id.fileSize)).getText().toString());
		// The name column of a version row holds its upload time, not the file name.
		assertTrue(((TextView) versions.getChildAt(0).findViewById(R.id.fileName)).getText().toString()
				.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

		downloadOldest(versions, "v", first);
		// a second copy of a name without a dot lands beside the first
		downloadOldest(versions, "v(1)", first);

		// Row 1 is the newer 3000-byte upload. Deleting it should leave only the first upload,
		// which is 160 bytes as stored.
		Cloud.longClick(versions, 1);
		click(popup().findViewById(R.id.version_delete));
		waitFor("one version left", () -> Cloud.stored(null, "v").length == 1
				&& versions.getAdapter().getCount() == 1);
		assertEquals(160, Cloud.stored(null, "v")[0].length());
	}
}
