/*
 * Checks the main screen's settings popup: it shows the logged-in user and the space used, and
 * log-off returns to the login screen and finishes the main screen.
 */
package com.ralvono.jmyp;

import static com.ralvono.jmyp.Cloud.click;
import static com.ralvono.jmyp.Cloud.popup;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.ralvono.etaray.jmyp.R;
import com.ralvono.jmyp.view.LoginActivity;
import com.ralvono.jmyp.view.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
	@Rule
	public final Cloud.Server server = new Cloud.Server();


	@Test
	public void theMenuShowsTheUserAndTheSpaceUsedAndLogsOff() throws Exception {
		// 3 * 1024 * 1024 = 3145728 bytes, that is 3 MiB, is seeded so the space-used line has a
		// known value.
		Cloud.put(null, "big.bin", 3 * 1024 * 1024, System.currentTimeMillis());
		MainActivity main = Cloud.main();
		click(main.findViewById(R.id.setbutton));
		View menu = popup();
		assertEquals(Cloud.ALICE, ((TextView) menu.findViewById(R.id.txt_username)).getText().toString());
		// 3 MiB is 3/1024 = 0.0029296... G, shown to five decimals as 0.00293 against a 5.0G
		// total.
		assertEquals("已用空间：0.00293G/5.0G", ((TextView) menu.findViewById(R.id.usingSpaceTxt)).getText().toString());

		click(menu.findViewById(R.id.logoffButton));
		Cloud.next(LoginActivity.class);
		// Log-off both opens LoginActivity and finishes the main screen.
		assertTrue(main.isFinishing());
	}
}
