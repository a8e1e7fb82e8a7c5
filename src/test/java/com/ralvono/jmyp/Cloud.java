package com.ralvono.jmyp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.ralvono.etaray.jmyp.R;
import com.ralvono.jmyp.dao.FileDAO;
import com.ralvono.jmyp.ftp.FTP;
import com.ralvono.jmyp.ftp.User;
import com.ralvono.jmyp.ftp.Util;
import com.ralvono.jmyp.service.ThreadService;
import com.ralvono.jmyp.tools.FileInfo;
import com.ralvono.jmyp.tools.FileOperation;
import com.ralvono.jmyp.view.MainActivity;
import com.ralvono.jmyp.view.TransferredActivity;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.commons.net.ftp.FTPFile;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import cloud.CloudServer;
import host.PhoneHost;

/** Test helpers: the cloud server stand-in, signing in through the real screens, waiting. */
public class Cloud {
	public static final String ALICE = "alice@mail.test", ALICE_PASSWORD = "alice123";
	public static CloudServer server;
	private static File storage;

	public static void startServer() throws IOException {
		storage = Files.createTempDirectory("cloud").toFile();
		server = new CloudServer(new File("stubs/cloud/users.txt"), storage, Util.PORT).start();
		FTP.paste = false;
		TransferredActivity.current = -1;
	}

	public static void stopServer() throws IOException {
		server.close();
		FileOperation.deleteFile(storage);
	}

	/** Runs the cloud server stand-in around each test. */
	public static class Server extends ExternalResource {
		@Override
		protected void before() throws IOException {
			startServer();
		}

		/** Lets the app's threads end first, so none of them posts to the next test's main looper. */
		@Override
		protected void after() {
			waitFor("the app's threads", Cloud::appThreadsEnded);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				stopServer();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	}

	/** Uploads a local file into the root of 我的文件 through the transfers screen. */
	public static void upload(MainActivity main, File file) {
		FileDAO dao = new FileDAO(main);
		dao.AddFile(file.getName(), file.getParent(), "上传", "我的文件", "", "");
		dao.close();
		click(main.findViewById(R.id.main_load));
		TransferredActivity screen = next(TransferredActivity.class);
		int before = stored(null, file.getName()).length;
		click(screen.findViewById(R.id.transfer_allstart));
		waitFor("the upload of " + file.getName(),
				() -> stored(null, file.getName()).length == before + 1 && noneRunning(main));
		screen.finish();
	}

	/** Runs the main looper until the condition holds, as the phone's main thread would. */
	public static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	public static void click(View view) {
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** The activity the app starts next, launched as the phone would. */
	public static <T extends Activity> T next(Class<T> type) {
		waitFor(type.getSimpleName(), () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Types the name and password into the login screen and presses 登录. */
	public static Activity login(String user, String password) throws Exception {
		Activity login = PhoneHost.launch();
		((EditText) login.findViewById(R.id.username)).setText(user);
		((EditText) login.findViewById(R.id.password)).setText(password);
		click(login.findViewById(R.id.loginButton));
		return login;
	}

	public static void setKey(String title, String key) throws Exception {
		FileOperation.writekey(key, new File(User.getLocalPath() + "/Key/" + User.userName + ".properties"), title);
	}

	/** Signs alice in (she has a key for 我的文件) and opens the main screen with its service. */
	public static MainActivity main() throws Exception {
		User.userName = ALICE;
		setKey("我的文件", "alice-key-1");
		login(ALICE, ALICE_PASSWORD);
		MainActivity main = next(MainActivity.class);
		PhoneHost.startServices();
		return main;
	}

	/** True when no transfer is queued or running, and the transfer loop has ended. */
	public static boolean noneRunning(Activity activity) {
		FileDAO dao = new FileDAO(activity);
		boolean none = dao.getIngFiles().isEmpty() && TransferredActivity.current == -1 && !loopRunning();
		dao.close();
		return none;
	}

	/** A file of the given size with varied bytes. */
	public static File localFile(File dir, String name, int size) throws IOException {
		dir.mkdirs();
		byte[] data = new byte[size];
		for (int i = 0; i < size; i++)
			data[i] = (byte) (i * 31 + name.hashCode());
		File f = new File(dir, name);
		Files.write(f.toPath(), data);
		return f;
	}

	/** The uploads the server keeps for a path in a space, oldest first. */
	public static File[] stored(String group, String path) {
		File folder = new File(server.space(ALICE, group), path).getParentFile();
		File[] versions = new File(folder, ".versions/" + new File(path).getName()).listFiles();
		if (versions == null)
			return new File[0];
		java.util.Arrays.sort(versions);
		return versions;
	}

	/** Puts an upload of the given size on the server, as if made at the given time. */
	public static File put(String group, String path, int size, long millis) throws IOException {
		File folder = new File(server.space(ALICE, group), path).getParentFile();
		File version = new File(folder, ".versions/" + new File(path).getName() + "/" + millis / 1000);
		version.getParentFile().mkdirs();
		Files.write(version.toPath(), new byte[size]);
		version.setLastModified(millis);
		return version;
	}

	public static String shadowMessage(android.app.AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	/** Clicks the row of a list that shows the given name. */
	public static void open(ListView list, String name) {
		waitFor(name, () -> list.getAdapter() != null && names(list).contains(name));
		shadowOf(list).populateItems();
		int row = names(list).indexOf(name);
		list.performItemClick(list.getChildAt(row), row, row);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Long-presses a row of a list that rows() laid out. */
	public static void longClick(ListView list, int row) {
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(row), row, row);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The popup the app showed last. */
	public static View popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	/** Waits for a list to show rows, and to keep them for a while (reloads replace the adapter). */
	public static ListView rows(ListView list, int count) {
		final Object[] seen = { null, 0L };
		waitFor(count + " rows", () -> {
			Object adapter = list.getAdapter();
			if (adapter == null || list.getAdapter().getCount() != count || adapter != seen[0]) {
				seen[0] = adapter;
				seen[1] = System.currentTimeMillis();
				return false;
			}
			return System.currentTimeMillis() - (Long) seen[1] > 300;
		});
		shadowOf(list).populateItems();
		return list;
	}

	public static List<String> names(ListView list) {
		List<String> names = new java.util.ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			names.add(item instanceof FTPFile ? ((FTPFile) item).getName()
					: item instanceof FileInfo ? ((FileInfo) item).Name : item.toString());
		}
		return names;
	}

	/** Whether no other thread runs the app's code. */
	public static boolean appThreadsEnded() {
		return Thread.getAllStackTraces().entrySet().stream()
				.noneMatch(t -> t.getKey() != Thread.currentThread() && java.util.Arrays.stream(t.getValue())
						.anyMatch(frame -> frame.getClassName().startsWith("com.ralvono.jmyp.")));
	}

	/** Whether a thread of ThreadService's, such as its transfer loop, is still alive. */
	public static boolean loopRunning() {
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread.getClass().getName().startsWith(ThreadService.class.getName() + "$"))
				return true;
		return false;
	}
}
