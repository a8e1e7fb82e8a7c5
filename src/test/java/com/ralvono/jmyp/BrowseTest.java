package com.ralvono.jmyp;

import static com.ralvono.jmyp.Cloud.click;
import static com.ralvono.jmyp.Cloud.names;
import static com.ralvono.jmyp.Cloud.popup;
import static com.ralvono.jmyp.Cloud.put;
import static com.ralvono.jmyp.Cloud.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.ralvono.etaray.jmyp.R;
import com.ralvono.jmyp.view.CloudFilesActivity;
import com.ralvono.jmyp.view.MainActivity;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
	@Rule
	public final Cloud.Server server = new Cloud.Server();
	private static final long HOUR = 3600 * 1000L;

	@Before
	public void up() throws Exception {
		long now = System.currentTimeMillis();
		put(null, "b.txt", 300, now - HOUR);
		put(null, "a.txt", 20, now - 3 * HOUR);
		put(null, "c.bin", 5000, now - 2 * HOUR);
		put(null, "docs/inner.txt", 10, now);
		put(null, "photos/p.jpg", 10, now);
	}


	@Test
	public void theCloudPageListsFoldersFirstAndOpensThem() throws Exception {
		MainActivity main = Cloud.main();
		ListView list = rows((ListView) main.findViewById(R.id.cloudFile_listview), 5);
		assertEquals(Arrays.asList("docs", "photos", "a.txt", "b.txt", "c.bin"), names(list));

		list.performItemClick(list.getChildAt(0), 0, 0);
		CloudFilesActivity docs = Cloud.next(CloudFilesActivity.class);
		assertEquals("docs/", docs.getIntent().getStringExtra("currentPath"));
		ListView inner = rows((ListView) docs.findViewById(R.id.cloudFile_listview), 1);
		assertEquals(Arrays.asList("inner.txt"), names(inner));
		click(docs.findViewById(R.id.backbutton));
		assertTrue(docs.isFinishing());
	}

	@Test
	public void theMenuSortsByNameSizeAndTime() throws Exception {
		MainActivity main = Cloud.main();
		ListView list = rows((ListView) main.findViewById(R.id.cloudFile_listview), 5);

		click(main.findViewById(R.id.main_more));
		click(popup().findViewById(R.id.sort_size));
		assertEquals(Arrays.asList("a.txt", "b.txt", "c.bin"), names(list).subList(2, 5));

		click(main.findViewById(R.id.main_more));
		click(popup().findViewById(R.id.sort_time));
		assertEquals(Arrays.asList("a.txt", "c.bin", "b.txt"), names(list).subList(0, 3));

		click(main.findViewById(R.id.main_more));
		click(popup().findViewById(R.id.sort_name));
		assertEquals(Arrays.asList("docs", "photos", "a.txt", "b.txt", "c.bin"), names(list));
	}
}
