/*
 * Tests the outcomes of login through the login form against the Cloud.Server rule. A correct
 * password leads to key entry when no own key is stored and to the main screen once one is. Each
 * kind of refusal shows its own toast, including when the server is stopped. After three wrong
 * passwords a captcha is required. Native graphics mode is used so that the captcha bitmap has
 * real pixels to compare.
 */
package com.ralvono.jmyp;

import static com.ralvono.jmyp.Cloud.ALICE;
import static com.ralvono.jmyp.Cloud.ALICE_PASSWORD;
import static com.ralvono.jmyp.Cloud.click;
import static com.ralvono.jmyp.Cloud.login;
import static com.ralvono.jmyp.Cloud.next;
import static com.ralvono.jmyp.Cloud.toast;
import static com.ralvono.jmyp.Cloud.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.ralvono.etaray.jmyp.R;
import com.ralvono.jmyp.ftp.User;
import com.ralvono.jmyp.tools.Captcha;
import com.ralvono.jmyp.view.MainActivity;
import com.ralvono.jmyp.view.SetKeyActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the captcha image is compared by its pixels
public class SignInTest {
	@Rule
	public final Cloud.Server server = new Cloud.Server();


	/**
	 * Logs in and polls until the latest toast is exactly the expected refusal message.
	 */
	private static void refused(String user, String password, String message) throws Exception {
		login(user, password);
		waitFor(message, () -> message.equals(toast()));
	}

	@Test
	public void aGoodPasswordOpensTheMainScreenOrTheKeyScreen() throws Exception {
		login(ALICE, ALICE_PASSWORD);
		SetKeyActivity setKey = next(SetKeyActivity.class);
		assertEquals("我的文件", setKey.getIntent().getStringExtra("title"));
		// Login also stores the user's groups as one comma-joined string.
		assertEquals("team,family", User.groups);

		Cloud.setKey("我的文件", "alice-key-1");
		login(ALICE, ALICE_PASSWORD);
		// With the own key now stored, the same login skips key entry and opens the main screen.
		next(MainActivity.class);
	}

	@Test
	public void eachRefusalShowsItsOwnMessage() throws Exception {
		refused(ALICE, "wrong", "密码错误！请重新输入！");
		refused("nobody@mail.test", "x", "用户不存在！请重新输入！");
		// The correct password with one extra character is refused like any wrong password, so the
		// match is exact.
		refused(ALICE, ALICE_PASSWORD + "4", "密码错误！请重新输入！");
		// This account is refused with the version-too-low message instead of a password error.
		refused("carol@mail.test", "carol123", "当前版本过低，请更新版本后再次登录");
		// Empty fields are refused with their own message.
		refused("", "", "用户或密码不能为空！请重新输入");
		// With the server stopped, login gives the connection-failure message; the server is
		// started again before the test ends.
		Cloud.stopServer();
		refused(ALICE, ALICE_PASSWORD, "与服务器连接失败！请稍后重新登录！");
		Cloud.startServer();
	}

	@Test
	public void threeFailuresAskForTheCaptcha() throws Exception {
		Activity login = login(ALICE, "wrong1");
		// Loops over failures 1..3; the third must also reveal the captcha row before the loop
		// moves on.
		for (int failures = 1; failures <= 3; failures++) {
			final int n = failures;
			waitFor("failure " + n, () -> "密码错误！请重新输入！".equals(toast()) && (n < 3
					|| login.findViewById(R.id.checkRL).getVisibility() == View.VISIBLE));
			if (n < 3) {
				// Toasts are reset so the next poll cannot match the previous failure's toast.
				org.robolectric.shadows.ShadowToast.reset();
				((EditText) login.findViewById(R.id.password)).setText("wrong" + (n + 1));
				click(login.findViewById(R.id.loginButton));
			}
		}
		((EditText) login.findViewById(R.id.password)).setText(ALICE_PASSWORD);
		((EditText) login.findViewById(R.id.checkKeyEditText)).setText(Captcha.getInstance().getCode() + "x");
		click(login.findViewById(R.id.loginButton));
		assertEquals("验证码不正确！请重新输入,注意大小写！", toast());
		// the new image shows the code that the next try is checked against
		Bitmap code = Bitmap.createBitmap(120, 48, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(code);
		canvas.drawColor(Color.WHITE);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(32);
		canvas.drawText(Captcha.getInstance().getCode(), 12, 36, paint);
		assertTrue(code.sameAs(((BitmapDrawable) ((ImageView) login.findViewById(R.id.checkKeyImage)).getDrawable()).getBitmap()));

		((EditText) login.findViewById(R.id.password)).setText(ALICE_PASSWORD);
		((EditText) login.findViewById(R.id.checkKeyEditText)).setText(Captcha.getInstance().getCode());
		click(login.findViewById(R.id.loginButton));
		// The correct password and code get through, and with no own key stored the next screen is
		// SetKeyActivity.
		next(SetKeyActivity.class);
	}
}
