/*
 * Launches the app's entry activity through PhoneHost and checks that it is the login form. The
 * username and password fields are shown, the button reads "登录" (log in), the captcha row checkRL
 * starts invisible, and the app name resource resolves.
 */
package com.ralvono.jmyp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.Button;

import com.ralvono.etaray.jmyp.R;
import com.ralvono.jmyp.view.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.PhoneHost;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void launcherOpensLoginFormWithItsResources() throws Exception {
		Activity activity = PhoneHost.launch();
		assertTrue(activity instanceof LoginActivity);
		assertTrue(activity.findViewById(R.id.username).isShown());
		assertTrue(activity.findViewById(R.id.password).isShown());
		assertEquals("登录", ((Button) activity.findViewById(R.id.loginButton)).getText().toString());
		// checkRL holds the captcha, which SignInTest shows becoming visible after three failed
		// logins.
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.checkRL).getVisibility());
		assertEquals("隐形云加密云盘", activity.getString(R.string.app_name));
	}
}
