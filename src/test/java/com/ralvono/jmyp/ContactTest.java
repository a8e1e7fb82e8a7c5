/*
 * Tests backing up phone contacts to the cloud and restoring them through ContactActivity and
 * ContactListActivity, against the server run by the Cloud.Server rule. Contacts go into the
 * application's contacts provider through batched inserts. data() reads a contact back as
 * "mimetype:data1" strings, so its rows before backup and after restore can be compared one by
 * one. Backups are versions of the file at BACKUP, which Cloud.stored lists oldest first. Other
 * tests cover deleting a backup from the list, reloading an empty list on a refresh broadcast, and
 * the warning shown when no key is set.
 */
package com.ralvono.jmyp;

import static com.ralvono.jmyp.Cloud.click;
import static com.ralvono.jmyp.Cloud.rows;
import static com.ralvono.jmyp.Cloud.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.widget.ListView;

import com.ralvono.etaray.jmyp.R;
import com.ralvono.jmyp.view.ContactActivity;
import com.ralvono.jmyp.view.ContactListActivity;
import com.ralvono.jmyp.view.MainActivity;
import com.ralvono.jmyp.view.SetKeyActivity;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ContactTest {
	@Rule
	public final Cloud.Server server = new Cloud.Server();
	/**
	 * The backup file's path in alice's own space. Each backup adds one version to it.
	 */
	private static final String BACKUP = "我的自动备份文件夹/通讯录/AddressList.xml";
	private ContentResolver resolver;

	@Before
	public void up() throws Exception {
		// Looked up in each test because Robolectric sets up a new application for every test.
		resolver = RuntimeEnvironment.getApplication().getContentResolver();
	}


	/**
	 * Builds one data-row insert for the raw contact made by operation 0 of the same batch.
	 * columnsAndValues alternates column names and values, so it needs an even length.
	 */
	private static ContentProviderOperation row(String mimetype, String... columnsAndValues) {
		ContentProviderOperation.Builder b = ContentProviderOperation.newInsert(Data.CONTENT_URI)
				.withValueBackReference(Data.RAW_CONTACT_ID, 0).withValue(Data.MIMETYPE, mimetype);
		for (int i = 0; i < columnsAndValues.length; i += 2)
			b.withValue(columnsAndValues[i], columnsAndValues[i + 1]);
		return b.build();
	}

	/** Adds a contact as the phone's contacts app would. */
	private void contact(String family, String given, ContentProviderOperation... rows) throws Exception {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		// The first operation inserts the raw contact with no account. row()'s back reference to
		// index 0 points at the id this insert returns.
		ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI).withValue(RawContacts.ACCOUNT_NAME, null).build());
		// Sets data3 and data2 of the structured name to the family and given parts. The tests
		// then find the contact by the display name 张三 or 李四.
		ops.add(row(CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, "data3", family, "data2", given));
		for (ContentProviderOperation r : rows)
			ops.add(r);
		// All inserts go in one batch, so the back references resolve to this contact's id.
		resolver.applyBatch("com.android.contacts", ops);
	}

	private static ContentProviderOperation phone(String number, String type) {
		return row(CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "data1", number, "data2", type);
	}

	private static ContentProviderOperation email(String address) {
		return row(CommonDataKinds.Email.CONTENT_ITEM_TYPE, "data1", address, "data2", "1");
	}

	/** The data rows of a contact by display name, as "mimetype:data1". */
	private ArrayList<String> data(String name) {
		ArrayList<String> rows = new ArrayList<String>();
		// The subquery picks the raw contacts with the given display name, and sorting by _id
		// keeps rows in insertion order.
		Cursor c = resolver.query(Data.CONTENT_URI, new String[] { "mimetype", "data1" },
				"raw_contact_id IN (SELECT _id FROM raw_contacts WHERE display_name = ?)", new String[] { name }, "_id");
		while (c.moveToNext())
			rows.add(c.getString(0).substring(c.getString(0).lastIndexOf('/') + 1) + ":" + c.getString(1));
		c.close();
		return rows;
	}

	private ContactActivity contacts(MainActivity main) {
		click(main.findViewById(R.id.contactButton));
		return Cloud.next(ContactActivity.class);
	}

	/**
	 * Waits until the latest alert dialog shows exactly this message, which is how the backup and
	 * restore threads report that they finished.
	 */
	private static void alert(String message) {
		waitFor(message, () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& message.equals(Cloud.shadowMessage(ShadowAlertDialog.getLatestAlertDialog())));
	}

	@Test
	public void backUpThenRestoreWhatThePhoneLost() throws Exception {
		MainActivity main = Cloud.main();
		// 张三 gets two phones, an email, an address, a note and an organization, so restore has to
		// bring back every kind of row.
		contact("张", "三", phone("13800000000", "2"), phone("010-1234", "3"), email("zs@mail.test"),
				row(CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE, "data2", "1", "data4", "长安街1号",
						"data7", "北京", "data8", "北京", "data9", "100000", "data10", "中国"),
				row(CommonDataKinds.Note.CONTENT_ITEM_TYPE, "data1", "同事"),
				row(CommonDataKinds.Organization.CONTENT_ITEM_TYPE, "data1", "研发部门", "data4", "工程师", "data5", "一部"));
		contact("李", "四", phone("13900000000", "2"), email("ls@mail.test"));
		// The snapshot taken before backup, compared against the rows after restore.
		ArrayList<String> zhang = data("张三");

		ContactActivity screen = contacts(main);
		click(screen.findViewById(R.id.btn_backup));
		alert("已成功备份2个联系人");
		// The first dialog shown in this test is the backup's progress dialog.
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().get(0);
		// each count reaches the dialog on its own thread, so the last two may land in either order
		assertTrue(shadowOf(progress).getMessage().toString().matches("正在备份通讯录:[12]/2"));
		// One backup produces one version on the server.
		assertEquals(1, Cloud.stored(null, BACKUP).length);
		String stored = new String(Files.readAllBytes(Cloud.stored(null, BACKUP)[0].toPath()), StandardCharsets.UTF_8);
		// Neither "card" nor the plain phone number appears in the stored body.
		assertFalse(stored.contains("card") || stored.contains("13800000000"));

		// Removes 张三 entirely but only 李四's email, so restore must add one whole contact and one
		// missing row.
		resolver.delete(RawContacts.CONTENT_URI, "display_name = ?", new String[] { "张三" });
		resolver.delete(Data.CONTENT_URI, "mimetype = ? AND data1 = ?",
				new String[] { CommonDataKinds.Email.CONTENT_ITEM_TYPE, "ls@mail.test" });
		click(screen.findViewById(R.id.btn_recover));
		ContactListActivity list = Cloud.next(ContactListActivity.class);
		ListView backups = rows((ListView) list.findViewById(R.id.allcontacts), 1);
		click(backups.getChildAt(0).findViewById(R.id.btn_import));
		alert("已成功还原2个联系人");

		ArrayList<String> back = data("张三");
		for (String row : zhang)
			assertEquals(row, 1, java.util.Collections.frequency(back, row));
		assertEquals(zhang.size(), back.size());
		ArrayList<String> li = data("李四");
		// 李四's phone, still present before restore, is not doubled; the three rows are name, phone
		// and email.
		assertEquals(1, java.util.Collections.frequency(li, "phone_v2:13900000000"));
		assertEquals(1, java.util.Collections.frequency(li, "email_v2:ls@mail.test"));
		assertEquals(3, li.size());
	}

	@Test
	public void aBackupDeletedFromTheListIsGone() throws Exception {
		long now = System.currentTimeMillis();
		// Two versions one minute apart. Each file is named by its upload second.
		Cloud.put(null, BACKUP, 100, now - 60000);
		Cloud.put(null, BACKUP, 100, now);
		ContactActivity screen = contacts(Cloud.main());
		click(screen.findViewById(R.id.btn_recover));
		ContactListActivity list = Cloud.next(ContactListActivity.class);
		ListView backups = rows((ListView) list.findViewById(R.id.allcontacts), 2);
		// Long-presses row 0 and confirms the deletion in the alert.
		Cloud.longClick(backups, 0);
		click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
		waitFor("one backup left", () -> Cloud.stored(null, BACKUP).length == 1);
		// The version left is the newer one, named now / 1000, so row 0 held the older backup.
		assertEquals(Long.toString(now / 1000), Cloud.stored(null, BACKUP)[0].getName());
	}

	@Test
	public void anEmptyBackupListLoadsAgainOnRefresh() throws Exception {
		ContactActivity screen = contacts(Cloud.main());
		click(screen.findViewById(R.id.btn_recover));
		ContactListActivity list = Cloud.next(ContactListActivity.class);
		// No backup exists yet. The wait covers the first, failing load until no dialog is showing
		// and no app thread is left, so the later put cannot reach that load.
		waitFor("the failed load", () -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing)
				&& Cloud.appThreadsEnded());
		Cloud.put(null, BACKUP, 100, System.currentTimeMillis());
		// The refresh broadcast makes the list load again, and this time it finds the backup just
		// put.
		list.sendBroadcast(new Intent("com.ralvono.jmyp.cloudactivity.refresh"));
		rows((ListView) list.findViewById(R.id.allcontacts), 1);
	}

	@Test
	public void withoutAKeyNothingIsSent() throws Exception {
		// This test never calls setKey, so login leads to SetKeyActivity, and afterButton skips
		// setting a key.
		Cloud.login(Cloud.ALICE, Cloud.ALICE_PASSWORD);
		click(Cloud.next(SetKeyActivity.class).findViewById(R.id.afterButton));
		MainActivity main = Cloud.next(MainActivity.class);
		contact("李", "四", phone("13900000000", "2"));
		ContactActivity screen = contacts(main);
		// Both backup and restore must stop at the key warning.
		for (int button : new int[] { R.id.btn_backup, R.id.btn_recover }) {
			click(screen.findViewById(button));
			AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("请先设置密钥！", Cloud.shadowMessage(warning));
			// Dismissing the warning means the next latest dialog belongs to the next button.
			warning.dismiss();
		}
		// No screen was started and nothing reached the server.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertEquals(0, Cloud.stored(null, BACKUP).length);
	}
}
