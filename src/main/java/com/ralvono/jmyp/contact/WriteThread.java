/*
 * Reads the device's contacts through the Android contacts provider into Contactor objects, then
 * has WriteXml write them as XML to a fixed temp file under User.getLocalPath(). run() is the
 * entry point: it calls getList(true), so a progress broadcast goes out after each contact is
 * read, and then passes the list and the stored Context to WriteXml.writeXMLFile, which sends its
 * own broadcast once the file is written. getList makes one query for contact ids. For each id it
 * makes a second query over that contact's data rows and handles each row according to its
 * mimetype column. The total carried by each progress broadcast is the count given to the
 * constructor, not a value read from the provider.
 */
package com.ralvono.jmyp.contact;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.ralvono.jmyp.ftp.User;

import java.util.Vector;

public class WriteThread implements Runnable {

	/**
	 * Progress counter for the backup broadcasts. getList resets it to 0 and pre-increments it
	 * once per contact, so the first broadcast carries 1.
	 */
	int numm = 0;
	long oldId = -1;
	/**
	 * Reported as the size extra of each progress broadcast. It is set only by the constructor and
	 * is not compared with the number of rows the contact cursor returns.
	 */
	int count = 0;

	public WriteThread(Context context, int count) {
		super();
		this.context = context;
		this.count = count;

	}

	/**
	 * Used for the ContentResolver queries and to send progress broadcasts; run() also passes it
	 * to WriteXml for the completion broadcast.
	 */
	private Context context;

	public void run() {
		Vector<Contactor> friends = getList(true);
		// FileOutputStream replaces any existing file at this fixed path, so each run overwrites
		// the previous AddressList.xml. The temp directory is not created here, so it has to exist
		// already or the write fails inside WriteXml.
		String outfile = User.getLocalPath() + "/temp/AddressList.xml";
		WriteXml writer = new WriteXml();
		writer.writeXMLFile(outfile, friends,context);
	}

	/**
	 * Builds one Contactor per row of the contacts cursor and fills it from that contact's data
	 * rows. isBackup only decides whether progress is broadcast. The result keeps cursor order and
	 * is empty when the provider returns no contacts.
	 */
	public Vector<Contactor> getList(Boolean isBackup) {

		Vector<Contactor> list = new Vector<Contactor>();
		ContentResolver cr = context.getContentResolver();// 得到ContentResolver对象
		numm = 0;
		Uri uri = Uri.parse("content://com.android.contacts/contacts");
		// Only _id is needed, because it is used to build each contact's data URI below.
		Cursor cursor = cr.query(uri, new String[] { "_id" }, null, null, null);
		while (cursor.moveToNext()) {
			int id = cursor.getInt(0);
			Contactor people = new Contactor();
			Uri uri2 = Uri.parse("content://com.android.contacts/contacts/" + id + "/data");
			// All columns are fetched because each mimetype keeps its fields in different generic
			// dataN columns.
			Cursor cursor2 = cr.query(uri2, null, null, null, null);
			while (cursor2.moveToNext()) {
				// Name row: a null column becomes an empty string, so these name setters never
				// receive null. If a contact has several name rows, the last one read overwrites
				// the earlier values.
				if (cursor2.getString(cursor2.getColumnIndex("mimetype")).equals("vnd.android.cursor.item/name")) {

					String prefix = "";
					String firstname = "";
					String middlename = "";
					String lastname = "";
					String suffix = "";

					String firstnamePhonetic = "";
					String lastnamePhonetic = "";
					String middlenamePhonetic = "";

					if (cursor2.getString(cursor2.getColumnIndex("data4")) == null) {
						prefix = "";
					} else
						prefix = cursor2.getString(cursor2.getColumnIndex("data4"));

					if (cursor2.getString(cursor2.getColumnIndex("data3")) == null) {
						firstname = "";
					} else
						firstname = cursor2.getString(cursor2.getColumnIndex("data3"));

					if (cursor2.getString(cursor2.getColumnIndex("data5")) == null) {
						middlename = "";
					} else
						middlename = cursor2.getString(cursor2.getColumnIndex("data5"));

					if (cursor2.getString(cursor2.getColumnIndex("data2")) == null) {
						lastname = "";
					} else
						lastname = cursor2.getString(cursor2.getColumnIndex("data2"));

					if (cursor2.getString(cursor2.getColumnIndex("data6")) == null) {
						suffix = "";
					} else
						suffix = cursor2.getString(cursor2.getColumnIndex("data6"));

					if (cursor2.getString(cursor2.getColumnIndex("data9")) == null) {
						firstnamePhonetic = "";
					} else
						firstnamePhonetic = cursor2.getString(cursor2.getColumnIndex("data9"));

					if (cursor2.getString(cursor2.getColumnIndex("data8")) == null) {
						middlenamePhonetic = "";
					} else
						middlenamePhonetic = cursor2.getString(cursor2.getColumnIndex("data8"));

					if (cursor2.getString(cursor2.getColumnIndex("data7")) == null) {
						lastnamePhonetic = "";
					} else
						lastnamePhonetic = cursor2.getString(cursor2.getColumnIndex("data7"));

					people.setFirstname(firstname);
					people.setLastname(lastname);
					people.setMiddlename(middlename);

					people.setPrefix(prefix);
					people.setSuffix(suffix);

					people.setFirstnamePhonetic(firstnamePhonetic);
					people.setLastnamePhonetic(lastnamePhonetic);
					people.setMiddlenamePhonetic(middlenamePhonetic);

				} else if (cursor2.getString(cursor2.getColumnIndex("mimetype")).equals("vnd.android.cursor.item/phone_v2")) {
					// Phones are appended, so a contact with three numbers gets three entries.
					// Type codes 1, 2, 3, 4 and 7 get fixed labels. Any other code, for example 5,
					// falls to the default and takes its label from the data3 text, which may be
					// null.
					String PhoneNum = cursor2.getString(cursor2.getColumnIndex("data1"));
					switch (cursor2.getInt(cursor2.getColumnIndex("data2"))) {
					case 1:
						people.addPhone("住宅", PhoneNum);
						break;
					case 2:
						people.addPhone("手机", PhoneNum);
						break;
					case 3:
						people.addPhone("公司", PhoneNum);
						break;
					case 4:
						people.addPhone("传真", PhoneNum);
						break;
					case 7:
						people.addPhone("其他", PhoneNum);
						break;

					default:
						people.addPhone(cursor2.getString(cursor2.getColumnIndex("data3")), PhoneNum);
						break;
					}

				} else if (cursor2.getString(cursor2.getColumnIndex("mimetype")).equals("vnd.android.cursor.item/email_v2")) {
					// Uses the same scheme as phones: codes 1 to 3 get fixed labels, and any other
					// code uses the data3 text as its label.
					String email = cursor2.getString(cursor2.getColumnIndex("data1"));
					switch (cursor2.getInt(cursor2.getColumnIndex("data2"))) {

					case 1:
						people.addEmail("个人", email);
						break;
					case 2:
						people.addEmail("公司", email);
						break;
					case 3:
						people.addEmail("其他", email);
						break;
					default:
						people.addEmail(cursor2.getString(cursor2.getColumnIndex("data3")), email);
						break;

					}

				} else if (cursor2.getString(cursor2.getColumnIndex("mimetype")).equals("vnd.android.cursor.item/postal-address_v2")) {

					// The label is chosen from data2 as for emails, with data3 as the fallback.
					// Country, city, state, street and zip are passed through as read, nulls
					// included.
					int lableId = cursor2.getInt(cursor2.getColumnIndex("data2"));

					String country = cursor2.getString(cursor2.getColumnIndex("data10"));
					String city = cursor2.getString(cursor2.getColumnIndex("data7"));
					String state = cursor2.getString(cursor2.getColumnIndex("data8"));
					String street = cursor2.getString(cursor2.getColumnIndex("data4"));
					String zip = cursor2.getString(cursor2.getColumnIndex("data9"));

					switch (lableId) {
					case 1:
						people.addAddress("住宅", country, city, state, street, zip, null);
						break;
					case 2:
						people.addAddress("公司", country, city, state, street, zip, null);
						break;
					case 3:
						people.addAddress("其他", country, city, state, street, zip, null);
						break;

					default:
						people.addAddress(cursor2.getString(cursor2.getColumnIndex("data3")), country, city, state, street, zip, null);
						break;
					}

				} else if (cursor2.getString(cursor2.getColumnIndex("mimetype")).equals("vnd.android.cursor.item/organization")) {
					// Organization fields are set rather than appended, so only the last
					// organization row of a contact is kept.
					String organization = cursor2.getString(cursor2.getColumnIndex("data1"));
					String jobtitle = cursor2.getString(cursor2.getColumnIndex("data4"));
					String department = cursor2.getString(cursor2.getColumnIndex("data5"));
					people.setOrganization(organization);
					people.setJobtitle(jobtitle);
					people.setDepartment(department);

				} else if (cursor2.getString(cursor2.getColumnIndex("mimetype")).equals("vnd.android.cursor.item/nickname")) {
					// Like the note below, the nickname is a single field, so a later row of the
					// same kind replaces the earlier one.
					String nickname = cursor2.getString(cursor2.getColumnIndex("data1"));

					people.setNickname(nickname);

				} else if (cursor2.getString(cursor2.getColumnIndex("mimetype")).equals("vnd.android.cursor.item/contact_event")) {
					// Code 3 goes to the single birthday field and replaces any earlier birthday.
					// Codes 1 and 2, and any other code, are appended as labelled dates.
					int lableId = cursor2.getInt(cursor2.getColumnIndex("data2"));
					String date = cursor2.getString(cursor2.getColumnIndex("data1"));
					switch (lableId) {
					case 3:
						people.setBirthday(date);
						break;
					case 1:
						people.addDate("周年纪念日", date);
						break;
					case 2:
						people.addDate("其他", date);
						break;

					default:
						people.addDate(cursor2.getString(cursor2.getColumnIndex("data3")), date);
						break;
					}

				} else if (cursor2.getString(cursor2.getColumnIndex("mimetype")).equals("vnd.android.cursor.item/im")) {
					String account = cursor2.getString(cursor2.getColumnIndex("data1"));
					// For IM rows the label code comes from data5 rather than data2. Codes 1 to 6
					// map to fixed service names, and any other code takes its name from data6.
					int lableId = cursor2.getInt(cursor2.getColumnIndex("data5"));
					switch (lableId) {
					case 1:
						people.addIm("Windows Live", account);
						break;
					case 2:
						people.addIm("雅虎", account);
						break;
					case 3:
						people.addIm("Skype", account);
						break;
					case 4:
						people.addIm("QQ", account);
						break;
					case 5:
						people.addIm("Google Talk", account);
						break;
					case 6:
						people.addIm("ICQ", account);
						break;
					default:
						people.addIm(cursor2.getString(cursor2.getColumnIndex("data6")), account);
						break;
					}

				} else if (cursor2.getString(cursor2.getColumnIndex("mimetype")).equals("vnd.android.cursor.item/website")) {
					String website = cursor2.getString(cursor2.getColumnIndex("data1"));
					// Websites are stored with an empty label whatever their type, so each url
					// element written later has lable="".
					people.addUrl("", website);

				} else if (cursor2.getString(cursor2.getColumnIndex("mimetype")).equals("vnd.android.cursor.item/note")) {
					String note = cursor2.getString(cursor2.getColumnIndex("data1"));
					people.setNote(note);

				}
			}

			// The contact is added even when none of its data rows matched a branch, so the list
			// length equals the number of rows in the contact cursor.
			list.add(people);
			cursor2.close();

			// Progress and size are sent as strings. With count 40, the third contact read sends
			// progress "3" and size "40".
			if (isBackup) {
				 Intent intent = new Intent("com.ralvono.jmyp.service.updatecontact");
				 intent.putExtra("state", "backup");
				 intent.putExtra("progress", String.valueOf(++numm));
				 intent.putExtra("size", String.valueOf(count));
				 context.sendBroadcast(intent);
			}

		}
		cursor.close();

		return list;
	}

}
