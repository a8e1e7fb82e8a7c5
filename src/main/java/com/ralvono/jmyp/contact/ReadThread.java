/*
 * Restores contacts from a parsed file into the Android contacts provider, then reports progress
 * and the final count through broadcasts. run() parses the file into a Vector of Contactor, hands
 * it to ImportContact, and deletes the file once the import loop has finished. ImportContact
 * compares each parsed contact against the shared ThreadService.localcontactors list. For a match
 * it adds only the data rows the existing raw contact lacks, one ContentResolver insert at a time.
 * Otherwise it builds a ContentProviderOperation batch through the get...values builders and
 * applies it in one call. The customnum field is shared state between the loops and every builder.
 */
package com.ralvono.jmyp.contact;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.ralvono.jmyp.service.ThreadService;

import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

/**
 * One instance handles one file. The failed and customnum fields live on the instance, so calling
 * run twice on the same object would carry the failed count over into the second broadcast.
 */
public class ReadThread implements Runnable {
	/**
	 * Supplies the ContentResolver for every query and insert, and sends every broadcast.
	 */
	private Context context;
	/**
	 * The path is read by ReadXml and then deleted by run after a successful import, so it must
	 * name a file this code may remove.
	 */
	private String fileName;
	// Next custom type value for unrecognised labels; reset per field kind and counts down
	private int customnum = 0;
	// Contacts whose import threw
	private int failed = 0;

	/**
	 * Only stores its arguments; all parsing and provider work happens in run().
	 */
	public ReadThread(Context context, String fileName) {
		this.context = context;
		this.fileName = fileName;
	}

	@Override
	public void run() {
		ReadXml readXml = new ReadXml();
		try {
			Vector<Contactor> Contactors = readXml
					.readXMLFile(fileName);
			// ImportContact catches per-contact errors itself. That is why this line returns
			// normally even when every contact fails, and failed then holds the number that threw.
			ImportContact(Contactors, false);
			// Receivers listening for this action get "count" as an int extra. For example, 12
			// parsed contacts with 2 that threw gives count 10.
			Intent intent = new Intent("com.ralvono.jmyp.service.recoversuccess");
			// The count is the number of contacts parsed from the file, less those whose import
			// threw inside ImportContact.
			intent.putExtra("count", Contactors.size() - failed);
			context.sendBroadcast(intent);
			// Runs only after the broadcast has been sent. If parsing or the broadcast throws, the
			// catch below skips this block and the file is kept.
			File f=new File(fileName);
			if(f.exists()){
				// The boolean result of delete is ignored, so a file that cannot be removed is not
				// reported.
				f.delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Imports customers in list order. Each contact gets its own try block, so one failure
	 * increments failed and the loop moves on to the next contact. A contact found in
	 * ThreadService.localcontactors is merged into the first raw contact whose primary display
	 * name equals its display name. Any other contact is created as a new raw contact through a
	 * single applyBatch. After each contact that does not throw, an updatecontact broadcast
	 * reports progress.
	 */
	private void ImportContact(Vector<Contactor> customers, Boolean flag) {
		ContentResolver contentResolver = context.getContentResolver();
		for (int i = 0; i < customers.size(); i++) {
			// Stays false unless some entry of the shared local list is equal to this contact. It
			// selects the batch-insert path below.
			Boolean isExist = false;
			try {
				// Linear scan of the static list filled elsewhere, so the cost is list size times
				// contacts. A match depends entirely on Contactor.equals, and the break further
				// down stops at the first equal entry.
				for (Contactor ctt : ThreadService.localcontactors) {
					if (customers.get(i).equals(ctt)) {
						// Contact already on the device: add only the missing data rows
						isExist = true;
						// Looks up raw contacts by display name, not by the matched local entry.
						// If several raw contacts share the name, only the first row the provider
						// returns is used.
						Cursor cursor3 = contentResolver
								.query(ContactsContract.RawContacts.CONTENT_URI,
										new String[] {
												ContactsContract.RawContacts._ID,
												ContactsContract.RawContacts.CONTACT_ID },
										ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY
												+ " = ?",
										new String[] { String.valueOf(customers
												.get(i).getDisplayname()) },
										null);
						// When no raw contact has this display name, nothing is added. The contact
						// still counts as restored, because no exception is thrown and isExist is
						// already true.
						if (cursor3.moveToFirst()) {

							// Every data row inserted for this contact below is attached to this
							// raw contact id.
							long rawId = cursor3.getInt(cursor3
									.getColumnIndex(ContactsContract.RawContacts._ID));
							// Each field kind starts its custom types at 0. So the first phone
							// with an unrecognised label gets TYPE 0, the second gets -1, and so
							// on. Email, IM, address and date types restart the same way.
							customnum = 0;
							for (Contactor.Phone phone : customers.get(i).getPhone()) {
								// Checks whether this raw contact already has a phone row whose
								// DATA1 equals the number exactly. A number stored with different
								// spacing or punctuation does not match, and a second row is
								// added.
								Cursor cursor4 = contentResolver
										.query(ContactsContract.Data.CONTENT_URI,
												new String[] {
														ContactsContract.Data.RAW_CONTACT_ID,
														ContactsContract.Data.DATA1 },
												ContactsContract.Data.RAW_CONTACT_ID
														+ " = "
														+ rawId
														+ " AND "
														+ ContactsContract.CommonDataKinds.Phone.DATA1
														+ " = ?",
												new String[] { String.valueOf(phone.address) },
												null);
								// Inserts only when the lookup returned no row, so re-running the
								// restore with the same file does not duplicate identical numbers.
								if (!cursor4.moveToFirst()) {
									insertPeopleValue(contentResolver,
											ContactsContract.Data.CONTENT_URI,
											getPhoneCV(phone, rawId));
								}
								// Closed inside the loop because each phone opens a new cursor.
								cursor4.close();
							}
							customnum = 0;
							for (Contactor.Email em : customers.get(i).getEmails()) {
								// Same exact-match check on DATA1 as for phones, here against the
								// email address.
								Cursor cursor4 = contentResolver
										.query(ContactsContract.Data.CONTENT_URI,
												new String[] {
														ContactsContract.Data.RAW_CONTACT_ID,
														ContactsContract.Data.DATA1 },
												ContactsContract.Data.RAW_CONTACT_ID
														+ " = "
														+ rawId
														+ " AND "
														+ ContactsContract.CommonDataKinds.Email.DATA1
														+ " = ?",
												new String[] { String.valueOf(em.address) },
												null);
								// getEmailCV advances customnum only for labels outside its three
								// known ones.
								if (!cursor4.moveToFirst()) {
									insertPeopleValue(contentResolver,
											ContactsContract.Data.CONTENT_URI,
											getEmailCV(em, rawId));
								}
								cursor4.close();
							}
							customnum = 0;
							for (Contactor.Im im : customers.get(i).getIm()) {
								// Compares the IM handle in DATA1 only. The protocol is not part
								// of the match, so the same handle under another protocol counts
								// as present.
								Cursor cursor4 = contentResolver
										.query(ContactsContract.Data.CONTENT_URI,
												new String[] {
														ContactsContract.Data.RAW_CONTACT_ID,
														ContactsContract.Data.DATA1 },
												ContactsContract.Data.RAW_CONTACT_ID
														+ " = "
														+ rawId
														+ " AND "
														+ ContactsContract.CommonDataKinds.Im.DATA1
														+ " = ?",
												new String[] { String.valueOf(im.address) },
												null);
								if (!cursor4.moveToFirst()) {
									insertPeopleValue(contentResolver,
											ContactsContract.Data.CONTENT_URI,
											getImCV(im, rawId));
								}
								cursor4.close();
							}
							customnum = 0;
							for (Contactor.Address address : customers.get(i)
									.getAddress()) {
								// An address counts as present only when country, postcode, city,
								// street and region all equal the parsed values. A difference in
								// any one field leads to inserting a new postal row.
								Cursor cursor4 = contentResolver
										.query(ContactsContract.Data.CONTENT_URI,
												new String[] { ContactsContract.Data.RAW_CONTACT_ID },
												ContactsContract.Data.RAW_CONTACT_ID
														+ " = "
														+ rawId
														+ " AND "
														+ ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY
														+ " = ? AND "
														+ ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE
														+ " = ? AND "
														+ ContactsContract.CommonDataKinds.StructuredPostal.CITY
														+ " = ? AND "
														+ ContactsContract.CommonDataKinds.StructuredPostal.STREET
														+ " = ? AND "
														+ ContactsContract.CommonDataKinds.StructuredPostal.REGION
														+ " = ?",
												new String[] {
														String.valueOf(address.country),
														String.valueOf(address.zip),
														String.valueOf(address.city),
														String.valueOf(address.street),
														String.valueOf(address.state) },
												null);
								// getAddressCV leaves out the columns whose parsed value is empty.
								// So the stored row can hold nulls where the query above compared
								// against the parsed strings.
								if (!cursor4.moveToFirst()) {
									insertPeopleValue(contentResolver,
											ContactsContract.Data.CONTENT_URI,
											getAddressCV(address, rawId));
								}
								cursor4.close();
							}
							customnum = 0;
							for (Contactor.Date date : customers.get(i).getDates()) {
								// Matches on START_DATE alone. An existing event with the same
								// date but a different type or label suppresses the insert.
								Cursor cursor4 = contentResolver
										.query(ContactsContract.Data.CONTENT_URI,
												new String[] { ContactsContract.Data.RAW_CONTACT_ID },
												ContactsContract.Data.RAW_CONTACT_ID
														+ " = "
														+ rawId
														+ " AND "
														+ ContactsContract.CommonDataKinds.Event.START_DATE
														+ " = ?",
												new String[] { String.valueOf(date.date) },
												null);
								if (!cursor4.moveToFirst()) {
									insertPeopleValue(contentResolver,
											ContactsContract.Data.CONTENT_URI,
											getDateCV(date, rawId));
								}
								cursor4.close();
							}
							// Unlike the list fields, the birthday is inserted without a lookup
							// whenever it is non-empty. So each run against an existing contact
							// adds another birthday event row.
							if (!customers.get(i).getBirthday().equals("")) {
								insertPeopleValue(
										contentResolver,
										ContactsContract.Data.CONTENT_URI,
										getBirthdayCV(
												customers.get(i).getBirthday(),
												rawId));
							}
							customnum = 0;
							for (Contactor.Url url : customers.get(i).getUrl()) {
								// Website rows are matched on the URL text only. The label is not
								// compared.
								Cursor cursor4 = contentResolver
										.query(ContactsContract.Data.CONTENT_URI,
												new String[] { ContactsContract.Data.RAW_CONTACT_ID },
												ContactsContract.Data.RAW_CONTACT_ID
														+ " = "
														+ rawId
														+ " AND "
														+ ContactsContract.CommonDataKinds.Website.URL
														+ " = ?",
												new String[] { String.valueOf(url.address) },
												null);
								if (!cursor4.moveToFirst()) {
									insertPeopleValue(contentResolver,
											ContactsContract.Data.CONTENT_URI,
											getUrlsCV(url, rawId));
								}
								cursor4.close();
							}
							// Inserted without a duplicate check, like the birthday, whenever the
							// note text is non-empty.
							if (!customers.get(i).getNote().equals("")) {
								insertPeopleValue(
										contentResolver,
										ContactsContract.Data.CONTENT_URI,
										getNotesCV(customers.get(i).getNote(),
												rawId));
							}
							// One organization row carries all three values, so any single
							// non-empty value is enough to write the row, and the empty ones go in
							// as empty strings.
							if (!customers.get(i).getOrganization().equals("")
									|| !customers.get(i).getDepartment()
											.equals("")
									|| !customers.get(i).getJobtitle()
											.equals("")) {
								insertPeopleValue(
										contentResolver,
										ContactsContract.Data.CONTENT_URI,
										getOrganizationCV(customers.get(i), rawId));
							}
						}
						// Only cursor3 is closed here. The break then ends the scan, so a contact
						// is merged at most once even if the local list holds several equal
						// entries.
						cursor3.close();
						break;
					}
				}
				if (!isExist) {
					// New contact: insert the raw contact and all data rows in one batch
					ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

					// Must stay at index 0 of operations, because every data operation built below
					// resolves RAW_CONTACT_ID through withValueBackReference(..., 0). Inserting
					// anything ahead of it would attach the rows to the wrong result.
					ContentProviderOperation operation1 = ContentProviderOperation
							.newInsert(ContactsContract.RawContacts.CONTENT_URI)
							.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build();
					operations.add(operation1);
					// The structured-name row is always added, even when all name parts are empty.
					operations.add(getPeoplevalues(customers.get(i)));
					// Reset before each field kind so the custom types for that kind start again
					// at 0, matching the merge path above.
					customnum = 0;
					for (Contactor.Phone phone : customers.get(i).getPhone()) {
						operations.add(getPhonevalues(phone));
					}
					customnum = 0;
					for (Contactor.Email em : customers.get(i).getEmails()) {
						operations.add(getEmailvalues(em));
					}
					customnum = 0;
					for (Contactor.Im im : customers.get(i).getIm()) {
						operations.add(getImvalues(im));
					}
					customnum = 0;
					for (Contactor.Address address : customers.get(i).getAddress()) {
						operations.add(getAddressvalues(address));
					}
					customnum = 0;
					for (Contactor.Date date : customers.get(i).getDates()) {
						operations.add(getDatevalues(date));
					}
					// Adds the birthday as its own Event row with TYPE_BIRTHDAY, separate from the
					// entries returned by getDates.
					if (!customers.get(i).getBirthday().equals("")) {
						operations.add(getBirthdayvalues(customers.get(i)
								.getBirthday()));
					}
					customnum = 0;
					for (Contactor.Url url : customers.get(i).getUrl()) {
						operations.add(getUrlsvalues(url));
					}
					if (!customers.get(i).getNote().equals("")) {
						operations.add(getNotesvalues(customers.get(i).getNote()));
					}
					// Same any-of-three rule as the merge path, producing a single organization
					// operation.
					if (!customers.get(i).getOrganization().equals("")
							|| !customers.get(i).getDepartment().equals("")
							|| !customers.get(i).getJobtitle().equals("")) {
						operations.add(getOrganizationvalues(customers.get(i)));
					}
					// Nicknames are written only when the contact is created here. The merge path
					// above never adds one.
					if (!customers.get(i).getNickname().equals("")) {
						operations.add(getNicknamevalues(customers.get(i)
								.getNickname()));
					}
					// Sends the raw contact and all its data rows to the contacts authority in one
					// call. If it throws, the catch below counts the contact as failed and sends
					// no progress broadcast for it.
					contentResolver.applyBatch(ContactsContract.AUTHORITY,
							operations);

				}
				// Sent once per contact that did not throw, on both the merge and the create
				// paths.
				Intent intent = new Intent("com.ralvono.jmyp.service.updatecontact");
				intent.putExtra("state", "recover");	
				// progress is the zero-based index as a string, so the last of 10 contacts sends
				// progress "9" with size "10". Contacts that threw are skipped, so the numbers
				// arrive with gaps.
				intent.putExtra("progress", i+"");
				intent.putExtra("size", customers.size()+"");
				context.sendBroadcast(intent);
			} catch (Exception e) {
				// This counter is the only record of the failure that run() uses. The stack trace
				// goes to standard error.
				failed++;
				e.printStackTrace();
			}

		}
	}

	/**
	 * Like every get...values builder, the row is tied to the raw contact created by operation 0
	 * of the same batch. Using it in any other batch would back-reference the wrong result.
	 */
	public ContentProviderOperation getNicknamevalues(String nickname) {
		ContentProviderOperation operation = ContentProviderOperation
				.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(
						ContactsContract.Data.RAW_CONTACT_ID, 0)
				.withValue(
						ContactsContract.Data.MIMETYPE,
						ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE)
				.withValue(ContactsContract.CommonDataKinds.Nickname.NAME,
						nickname).build();
		return operation;
	}

	/**
	 * Builds the StructuredName row. FAMILY_NAME takes getFirstname and GIVEN_NAME takes
	 * getLastname, and the phonetic fields follow the same first-to-family and last-to-given
	 * pattern. Empty strings are written as they are, unlike getPeopleCV, which skips them.
	 */
	public ContentProviderOperation getPeoplevalues(Contactor ctt) {
		ContentProviderOperation operation = ContentProviderOperation
				.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(
						ContactsContract.Data.RAW_CONTACT_ID, 0)
				.withValue(
						ContactsContract.Data.MIMETYPE,
						ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
				.withValue(
						ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
						ctt.getFirstname())
				.withValue(
						ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME,
						ctt.getMiddlename())
				.withValue(
						ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
						ctt.getLastname())
				.withValue(
						ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME,
						ctt.getFirstnamePhonetic())
				.withValue(
						ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME,
						ctt.getLastnamePhonetic())
				.withValue(
						ContactsContract.CommonDataKinds.StructuredName.PHONETIC_MIDDLE_NAME,
						ctt.getMiddlenamePhonetic())
				.withValue(
						ContactsContract.CommonDataKinds.StructuredName.PREFIX,
						ctt.getPrefix())
				.withValue(
						ContactsContract.CommonDataKinds.StructuredName.SUFFIX,
						ctt.getSuffix()).build();
		return operation;
	}

	/**
	 * Maps the phone label to a TYPE constant: one known literal each for home, mobile, work, work
	 * fax and other. LABEL is always set to the original label text. Unmatched labels fall to the
	 * last branch.
	 */
	public ContentProviderOperation getPhonevalues(Contactor.Phone phone) {
		ContentProviderOperation operation = null;
		if (phone.lable.equals("住宅")) {
			operation = ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(
							ContactsContract.Data.RAW_CONTACT_ID, 0)
					.withValue(
							ContactsContract.Data.MIMETYPE,
							ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER,
							phone.address)
					.withValue(
							ContactsContract.CommonDataKinds.Phone.TYPE,
							ContactsContract.CommonDataKinds.Phone.TYPE_HOME)
					.withValue(
							ContactsContract.CommonDataKinds.Phone.LABEL,
							phone.lable)
					.build();
		} else if (phone.lable.equals("手机")) {
			operation = ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(
							ContactsContract.Data.RAW_CONTACT_ID, 0)
					.withValue(
							ContactsContract.Data.MIMETYPE,
							ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER,
							phone.address)
					.withValue(
							ContactsContract.CommonDataKinds.Phone.TYPE,
							ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
					.withValue(
							ContactsContract.CommonDataKinds.Phone.LABEL,
							phone.lable)
					.build();
		} else if (phone.lable.equals("公司")) {
			operation = ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(
							ContactsContract.Data.RAW_CONTACT_ID, 0)
					.withValue(
							ContactsContract.Data.MIMETYPE,
							ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER,
							phone.address)
					.withValue(
							ContactsContract.CommonDataKinds.Phone.TYPE,
							ContactsContract.CommonDataKinds.Phone.TYPE_WORK)
					.withValue(
							ContactsContract.CommonDataKinds.Phone.LABEL,
							phone.lable)
					.build();
		} else if (phone.lable.equals("传真"))  {
			operation = ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(
							ContactsContract.Data.RAW_CONTACT_ID, 0)
					.withValue(
							ContactsContract.Data.MIMETYPE,
							ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER,
							phone.address)
					.withValue(
							ContactsContract.CommonDataKinds.Phone.TYPE,
							ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK)
					.withValue(
							ContactsContract.CommonDataKinds.Phone.LABEL,
							phone.lable)
					.build();
		} else if (phone.lable.equals("其他")) {
			operation = ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(
							ContactsContract.Data.RAW_CONTACT_ID, 0)
					.withValue(
							ContactsContract.Data.MIMETYPE,
							ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER,
							phone.address)
					.withValue(
							ContactsContract.CommonDataKinds.Phone.TYPE,
							ContactsContract.CommonDataKinds.Phone.TYPE_OTHER)
					.withValue(
							ContactsContract.CommonDataKinds.Phone.LABEL,
							phone.lable)
					.build();
		}else {
			// An unrecognised label takes the current customnum as TYPE, and the post-decrement
			// leaves the next value for the following phone. For example, two such phones in one
			// contact get 0 and -1.
			operation = ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(
							ContactsContract.Data.RAW_CONTACT_ID, 0)
					.withValue(
							ContactsContract.Data.MIMETYPE,
							ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER,
							phone.address)
					.withValue(
							ContactsContract.CommonDataKinds.Phone.TYPE,
							customnum--).withValue(ContactsContract.CommonDataKinds.Phone.LABEL,
									phone.lable)
					.build();
		}
		return operation;
	}

	/**
	 * Three known email labels map to TYPE_HOME, TYPE_WORK and TYPE_OTHER. Anything else takes
	 * customnum with the same countdown as phones.
	 */
	public ContentProviderOperation getEmailvalues(Contactor.Email em) {
		ContentProviderOperation operation = null;
		if (em.lable.equals("个人")) {
			operation = ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(
							ContactsContract.Data.RAW_CONTACT_ID, 0)
					.withValue(
							ContactsContract.Data.MIMETYPE,
							ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Email.DATA,
							em.address)
					.withValue(
							ContactsContract.CommonDataKinds.Email.TYPE,
							ContactsContract.CommonDataKinds.Email.TYPE_HOME)
					.withValue(
							ContactsContract.CommonDataKinds.Email.LABEL,
							em.lable)
					.build();
		} else if (em.lable.equals("公司")) {
			operation = ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(
							ContactsContract.Data.RAW_CONTACT_ID, 0)
					.withValue(
							ContactsContract.Data.MIMETYPE,
							ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Email.DATA,
							em.address)
					.withValue(
							ContactsContract.CommonDataKinds.Email.TYPE,
							ContactsContract.CommonDataKinds.Email.TYPE_WORK)
					.withValue(
							ContactsContract.CommonDataKinds.Email.LABEL,
							em.lable)
					.build();
		} else if (em.lable.equals("其他")) {
			operation = ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(
							ContactsContract.Data.RAW_CONTACT_ID, 0)
					.withValue(
							ContactsContract.Data.MIMETYPE,
							ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Email.DATA,
							em.address)
					.withValue(
							ContactsContract.CommonDataKinds.Email.TYPE,
							ContactsContract.CommonDataKinds.Email.TYPE_OTHER)
					.withValue(
							ContactsContract.CommonDataKinds.Email.LABEL,
							em.lable)
					.build();
		} else {
			operation = ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(
							ContactsContract.Data.RAW_CONTACT_ID, 0)
					.withValue(
							ContactsContract.Data.MIMETYPE,
							ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Email.DATA,
							em.address)
					.withValue(
							ContactsContract.CommonDataKinds.Email.TYPE,
							customnum--)
					.withValue(
							ContactsContract.CommonDataKinds.Email.LABEL,
							em.lable)
					.build();
		}
		return operation;
	}

	/**
	 * Writes all three organization values unconditionally. The caller decides whether the row is
	 * needed at all.
	 */
	public ContentProviderOperation getOrganizationvalues(Contactor contactor) {
		ContentProviderOperation operation = ContentProviderOperation
				.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(
						ContactsContract.Data.RAW_CONTACT_ID, 0)
				.withValue(
						ContactsContract.Data.MIMETYPE,
						ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
				.withValue(
						ContactsContract.CommonDataKinds.Organization.COMPANY,
						contactor.getOrganization())
				.withValue(
						ContactsContract.CommonDataKinds.Organization.TITLE,
						contactor.getJobtitle())
				.withValue(
						ContactsContract.CommonDataKinds.Organization.DEPARTMENT,
						contactor.getDepartment())
				.build();
		return operation;
	}

	/**
	 * Each known IM label sets a literal TYPE from 1 to 6 together with the matching PROTOCOL
	 * constant. The label text is also stored in LABEL.
	 */
	public ContentProviderOperation getImvalues(Contactor.Im im) {
		ContentProviderOperation operation = null;
		if (im.lable.equals("Windows Live")) {
			operation = ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(
							ContactsContract.Data.RAW_CONTACT_ID, 0)
					.withValue(
							ContactsContract.Data.MIMETYPE,
							ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Im.DATA,
							im.address)
					.withValue(
							ContactsContract.CommonDataKinds.Im.TYPE,
							1)
					.withValue(
							ContactsContract.CommonDataKinds.Im.PROTOCOL,
							ContactsContract.CommonDataKinds.Im.PROTOCOL_MSN)
					.withValue(
							ContactsContract.CommonDataKinds.Im.LABEL,
							im.lable)
					.build();
		} else if (im.lable.equals("雅虎")) {
			operation = ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(
							ContactsContract.Data.RAW_CONTACT_ID, 0)
					.withValue(
							ContactsContract.Data.MIMETYPE,
							ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Im.DATA,
							im.address)
					.withValue(
							ContactsContract.CommonDataKinds.Im.TYPE,
							2)
					.withValue(
							ContactsContract.CommonDataKinds.Im.PROTOCOL,
							ContactsContract.CommonDataKinds.Im.PROTOCOL_YAHOO)
					.withValue(
							ContactsContract.CommonDataKinds.Im.LABEL,
							im.lable)
					.build();
		} else if (im.lable.equals("Skype")) {
			operation = ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(
							ContactsContract.Data.RAW_CONTACT_ID, 0)
					.withValue(
							ContactsContract.Data.MIMETYPE,
							ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Im.DATA,
							im.address)
					.withValue(
							ContactsContract.CommonDataKinds.Im.TYPE,
							3)
					.withValue(
							ContactsContract.CommonDataKinds.Im.PROTOCOL,
							ContactsContract.CommonDataKinds.Im.PROTOCOL_SKYPE)
					.withValue(
							ContactsContract.CommonDataKinds.Im.LABEL,
							im.lable)
					.build();
		} else if (im.lable.equals("QQ")) {
			operation = ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(
							ContactsContract.Data.RAW_CONTACT_ID, 0)
					.withValue(
							ContactsContract.Data.MIMETYPE,
							ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Im.DATA,
							im.address)
					.withValue(
							ContactsContract.CommonDataKinds.Im.TYPE,
							4)
					.withValue(
							ContactsContract.CommonDataKinds.Im.PROTOCOL,
							ContactsContract.CommonDataKinds.Im.PROTOCOL_QQ)
					.withValue(
							ContactsContract.CommonDataKinds.Im.LABEL,
							im.lable)
					.build();
		} else if (im.lable.equals("Google Talk")) {
			operation = ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(
							ContactsContract.Data.RAW_CONTACT_ID, 0)
					.withValue(
							ContactsContract.Data.MIMETYPE,
							ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Im.DATA,
							im.address)
					.withValue(
							ContactsContract.CommonDataKinds.Im.TYPE,
							5)
					.withValue(
							ContactsContract.CommonDataKinds.Im.PROTOCOL,
							ContactsContract.CommonDataKinds.Im.PROTOCOL_GOOGLE_TALK)
					.withValue(
							ContactsContract.CommonDataKinds.Im.LABEL,
							im.lable)
					.build();
		} else if (im.lable.equals("ICQ"))  {
			operation = ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(
							ContactsContract.Data.RAW_CONTACT_ID, 0)
					.withValue(
							ContactsContract.Data.MIMETYPE,
							ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Im.DATA,
							im.address)
					.withValue(
							ContactsContract.CommonDataKinds.Im.TYPE,
							6)
					.withValue(
							ContactsContract.CommonDataKinds.Im.PROTOCOL,
							ContactsContract.CommonDataKinds.Im.PROTOCOL_ICQ)
					.withValue(
							ContactsContract.CommonDataKinds.Im.LABEL,
							im.lable)
					.build();
		} else {
			// TYPE reads customnum before the decrement, and PROTOCOL receives the same value
			// through the post-decrement. So the first unknown IM label stores 0 in both columns,
			// the next -1 in both.
			operation = ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(
							ContactsContract.Data.RAW_CONTACT_ID, 0)
					.withValue(
							ContactsContract.Data.MIMETYPE,
							ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Im.DATA,
							im.address)
					.withValue(
							ContactsContract.CommonDataKinds.Im.TYPE,
							customnum)
					.withValue(
							ContactsContract.CommonDataKinds.Im.PROTOCOL,
							customnum--)
					.withValue(
							ContactsContract.CommonDataKinds.Im.LABEL,
							im.lable)
					.build();
		}
		return operation;
	}

	/**
	 * Three known address labels map to TYPE_HOME, TYPE_WORK and TYPE_OTHER. Unlike getAddressCV,
	 * every part is written even when it is an empty string.
	 */
	public ContentProviderOperation getAddressvalues(Contactor.Address address) {
		ContentProviderOperation operation = null;
		if (address.lable.equals("住宅")) {
			operation = ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(
							ContactsContract.Data.RAW_CONTACT_ID, 0)
					.withValue(
							ContactsContract.Data.MIMETYPE,
							ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
					.withValue(
							ContactsContract.CommonDataKinds.StructuredPostal.TYPE,
							ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME)
					.withValue(
							ContactsContract.CommonDataKinds.StructuredPostal.LABEL,
							address.lable)
					.withValue(
							ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY,
							address.country)
					.withValue(
							ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE,
							address.zip)
					.withValue(
							ContactsContract.CommonDataKinds.StructuredPostal.REGION,
							address.state)
					.withValue(
							ContactsContract.CommonDataKinds.StructuredPostal.CITY,
							address.city)
					.withValue(
							ContactsContract.CommonDataKinds.StructuredPostal.STREET,
							address.street)
					.build();
		} else if (address.lable.equals("公司"))  {
			operation = ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(
							ContactsContract.Data.RAW_CONTACT_ID, 0)
					.withValue(
							ContactsContract.Data.MIMETYPE,
							ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
					.withValue(
							ContactsContract.CommonDataKinds.StructuredPostal.TYPE,
							ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK)
					.withValue(
							ContactsContract.CommonDataKinds.StructuredPostal.LABEL,
							address.lable)
					.withValue(
							ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY,
							address.country)
					.withValue(
							ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE,
							address.zip)
					.withValue(
							ContactsContract.CommonDataKinds.StructuredPostal.REGION,
							address.state)
					.withValue(
							ContactsContract.CommonDataKinds.StructuredPostal.CITY,
							address.city)
					.withValue(
							ContactsContract.CommonDataKinds.StructuredPostal.STREET,
							address.street)
					.build();
		} else if (address.lable.equals("其他")) {
			operation = ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(
							ContactsContract.Data.RAW_CONTACT_ID, 0)
					.withValue(
							ContactsContract.Data.MIMETYPE,
							ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
					.withValue(
							ContactsContract.CommonDataKinds.StructuredPostal.TYPE,
							ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER)
					.withValue(
							ContactsContract.CommonDataKinds.StructuredPostal.LABEL,
							address.lable)
					.withValue(
							ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY,
							address.country)
					.withValue(
							ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE,
							address.zip)
					.withValue(
							ContactsContract.CommonDataKinds.StructuredPostal.REGION,
							address.state)
					.withValue(
							ContactsContract.CommonDataKinds.StructuredPostal.CITY,
							address.city)
					.withValue(
							ContactsContract.CommonDataKinds.StructuredPostal.STREET,
							address.street)
					.build();
		} else {
			// Unrecognised address labels use the customnum countdown, restarted at 0 for each
			// contact's address list.
			operation = ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(
							ContactsContract.Data.RAW_CONTACT_ID, 0)
					.withValue(
							ContactsContract.Data.MIMETYPE,
							ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
					.withValue(
							ContactsContract.CommonDataKinds.StructuredPostal.TYPE,
							customnum--)
					.withValue(
							ContactsContract.CommonDataKinds.StructuredPostal.LABEL,
							address.lable)
					.withValue(
							ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY,
							address.country)
					.withValue(
							ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE,
							address.zip)
					.withValue(
							ContactsContract.CommonDataKinds.StructuredPostal.REGION,
							address.state)
					.withValue(
							ContactsContract.CommonDataKinds.StructuredPostal.CITY,
							address.city)
					.withValue(
							ContactsContract.CommonDataKinds.StructuredPostal.STREET,
							address.street)
					.build();
		}
		return operation;
	}

	/**
	 * TYPE_BIRTHDAY is paired with a fixed LABEL literal rather than a value from the file. The
	 * birthday string goes into START_DATE unchanged, with no format check.
	 */
	public ContentProviderOperation getBirthdayvalues(String birthday) {
		ContentProviderOperation operation = ContentProviderOperation
				.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(
						ContactsContract.Data.RAW_CONTACT_ID, 0)
				.withValue(
						ContactsContract.Data.MIMETYPE,
						ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE)
				.withValue(ContactsContract.CommonDataKinds.Event.TYPE,
						ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY)
				.withValue(ContactsContract.CommonDataKinds.Event.LABEL, "生日")
				.withValue(ContactsContract.CommonDataKinds.Event.START_DATE,
						birthday).build();
		return operation;
	}

	/**
	 * One known label maps to TYPE_ANNIVERSARY and another to TYPE_OTHER, and every other label
	 * uses customnum. In all three branches the parsed date goes into START_DATE as text.
	 */
	public ContentProviderOperation getDatevalues(Contactor.Date date) {
		ContentProviderOperation operation = null;
		if (date.lable.equals("周年纪念日")) {
			operation = ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(
							ContactsContract.Data.RAW_CONTACT_ID, 0)
					.withValue(
							ContactsContract.Data.MIMETYPE,
							ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Event.TYPE,
							ContactsContract.CommonDataKinds.Event.TYPE_ANNIVERSARY)
					.withValue(
							ContactsContract.CommonDataKinds.Event.LABEL,
							date.lable)
					.withValue(
							ContactsContract.CommonDataKinds.Event.START_DATE,
							date.date).build();
		} else if (date.lable.equals("其他"))  {
			operation = ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(
							ContactsContract.Data.RAW_CONTACT_ID, 0)
					.withValue(
							ContactsContract.Data.MIMETYPE,
							ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Event.TYPE,
							ContactsContract.CommonDataKinds.Event.TYPE_OTHER)
					.withValue(
							ContactsContract.CommonDataKinds.Event
									.LABEL, date.lable)
					.withValue(
							ContactsContract.CommonDataKinds.Event.START_DATE,
							date.date).build();
		} else {
			// Consumes and decrements customnum. The caller resets it to 0 before the date loop,
			// so the first unknown date type is 0.
			operation = ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(
							ContactsContract.Data.RAW_CONTACT_ID, 0)
					.withValue(
							ContactsContract.Data.MIMETYPE,
							ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Event.TYPE,
							customnum--)
					.withValue(
							ContactsContract.CommonDataKinds.Event.LABEL,
							date.lable)
					.withValue(
							ContactsContract.CommonDataKinds.Event.START_DATE,
							date.date).build();
		}
		return operation;
	}

	/**
	 * Stores the note text verbatim as a single Note row.
	 */
	public ContentProviderOperation getNotesvalues(String note) {
		ContentProviderOperation operation = ContentProviderOperation
				.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(
						ContactsContract.Data.RAW_CONTACT_ID, 0)
				.withValue(
						ContactsContract.Data.MIMETYPE,
						ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)
				.withValue(ContactsContract.CommonDataKinds.Note.NOTE, note)
				.build();
		return operation;
	}

	/**
	 * The website row stores both the URL and its label from the file, with no TYPE column.
	 */
	public ContentProviderOperation getUrlsvalues(Contactor.Url url) {
		ContentProviderOperation operation = ContentProviderOperation
				.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(
						ContactsContract.Data.RAW_CONTACT_ID, 0)
				.withValue(
						ContactsContract.Data.MIMETYPE,
						ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)
				.withValue(ContactsContract.CommonDataKinds.Website.URL,
						url.address)
				.withValue(
						ContactsContract.CommonDataKinds.Website.LABEL,
						url.lable).build();
		return operation;
	}

	/**
	 * Returns the URI of the new row, or null without touching the resolver when cv is null. Every
	 * caller in this class passes a non-null ContentValues.
	 */
	private Uri insertPeopleValue(ContentResolver cResolver, Uri uri,
			ContentValues cv) {
		return (cv != null) ? cResolver.insert(uri, cv) : null;
	}

	/**
	 * ContentValues version of the name row for an existing raw contact. It adds only the parts
	 * that are non-empty, using the same first-to-family and last-to-given mapping as
	 * getPeoplevalues. It still sets RAW_CONTACT_ID and MIMETYPE, so it never returns an empty
	 * value set.
	 */
	public ContentValues getPeopleCV(Contactor ctt, long rawId) {
		ContentValues cv = new ContentValues();
		cv.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
		cv.put(ContactsContract.Data.MIMETYPE,
				ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
		// Calls equals on each getter result, so a null name part would throw here rather than be
		// skipped.
		if (!ctt.getFirstname().equals("")) {
			cv.put(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
					ctt.getFirstname());
		}
		if (!ctt.getMiddlename().equals("")) {
			cv.put(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME,
					ctt.getMiddlename());
		}
		if (!ctt.getLastname().equals("")) {
			cv.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
					ctt.getLastname());
		}
		if (!ctt.getFirstnamePhonetic().equals("")) {
			cv.put(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME,
					ctt.getFirstnamePhonetic());
		}
		if (!ctt.getLastnamePhonetic().equals("")) {
			cv.put(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME,
					ctt.getLastnamePhonetic());
		}
		if (!ctt.getMiddlenamePhonetic().equals("")) {
			cv.put(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_MIDDLE_NAME,
					ctt.getMiddlenamePhonetic());
		}
		if (!ctt.getPrefix().equals("")) {
			cv.put(ContactsContract.CommonDataKinds.StructuredName.PREFIX,
					ctt.getPrefix());
		}
		if (!ctt.getSuffix().equals("")) {
			cv.put(ContactsContract.CommonDataKinds.StructuredName.SUFFIX,
					ctt.getSuffix());
		}
		return cv;
	}

	/**
	 * Used on the merge path with an explicit raw contact id instead of a back-reference. Its
	 * label-to-type mapping mirrors getPhonevalues, and LABEL is set in every branch.
	 */
	public ContentValues getPhoneCV(Contactor.Phone phone, long rawId) {
		ContentValues cv = new ContentValues();
		cv.put(ContactsContract.Data.MIMETYPE,
				ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
		cv.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
		cv.put(ContactsContract.CommonDataKinds.Phone.NUMBER, phone.address);
		if (phone.lable.equals("住宅")) {
			cv.put(ContactsContract.CommonDataKinds.Phone.TYPE,
					ContactsContract.CommonDataKinds.Phone.TYPE_HOME);
			cv.put(ContactsContract.CommonDataKinds.Phone.LABEL, phone.lable);
		} else if (phone.lable.equals("手机"))  {
			cv.put(ContactsContract.CommonDataKinds.Phone.TYPE,
					ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
			cv.put(ContactsContract.CommonDataKinds.Phone.LABEL, phone.lable);
		} else if (phone.lable.equals("公司")) {
			cv.put(ContactsContract.CommonDataKinds.Phone.TYPE,
					ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
			cv.put(ContactsContract.CommonDataKinds.Phone.LABEL, phone.lable);
		} else if (phone.lable.equals("传真")) {
			cv.put(ContactsContract.CommonDataKinds.Phone.TYPE,
					ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK);
			cv.put(ContactsContract.CommonDataKinds.Phone.LABEL, phone.lable);
		} else if (phone.lable.equals("其他")) {
			cv.put(ContactsContract.CommonDataKinds.Phone.TYPE,
					ContactsContract.CommonDataKinds.Phone.TYPE_OTHER);
			cv.put(ContactsContract.CommonDataKinds.Phone.LABEL, phone.lable);
		} else {
			// Shares customnum with the batch builders. ImportContact resets it to 0 before each
			// phone loop, so this countdown restarts per contact.
			cv.put(ContactsContract.CommonDataKinds.Phone.TYPE, customnum--);
			cv.put(ContactsContract.CommonDataKinds.Phone.LABEL, phone.lable);
		}
		return cv;
	}

	/**
	 * Same three-label mapping as getEmailvalues, with the parsed address stored in the Email DATA
	 * column.
	 */
	public ContentValues getEmailCV(Contactor.Email em, long rawId) {
		ContentValues cv = new ContentValues();
		cv.put(ContactsContract.Data.MIMETYPE,
				ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
		cv.put(ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID, rawId);
		cv.put(ContactsContract.CommonDataKinds.Email.DATA, em.address);
		if (em.lable.equals("个人")) {
			cv.put(ContactsContract.CommonDataKinds.Email.TYPE,
					ContactsContract.CommonDataKinds.Email.TYPE_HOME);
			cv.put(ContactsContract.CommonDataKinds.Email.LABEL, em.lable);
		} else if (em.lable.equals("公司")) {
			cv.put(ContactsContract.CommonDataKinds.Email.TYPE,
					ContactsContract.CommonDataKinds.Email.TYPE_WORK);
			cv.put(ContactsContract.CommonDataKinds.Email.LABEL, em.lable);
		} else if (em.lable.equals("其他"))  {
			cv.put(ContactsContract.CommonDataKinds.Email.TYPE,
					ContactsContract.CommonDataKinds.Email.TYPE_OTHER);
			cv.put(ContactsContract.CommonDataKinds.Email.LABEL, em.lable);
		} else {
			cv.put(ContactsContract.CommonDataKinds.Email.TYPE, customnum--);
			cv.put(ContactsContract.CommonDataKinds.Email.LABEL, em.lable);
		}
		return cv;
	}

	/**
	 * All three values go in even when some are empty, because ImportContact only checks that at
	 * least one is non-empty.
	 */
	public ContentValues getOrganizationCV(Contactor contactor, long rawId) {
		ContentValues cv = new ContentValues();
		cv.put(ContactsContract.Data.MIMETYPE,
				ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
		cv.put(ContactsContract.CommonDataKinds.Organization.RAW_CONTACT_ID,
				rawId);
		cv.put(ContactsContract.CommonDataKinds.Organization.COMPANY,
				contactor.getOrganization());
		cv.put(ContactsContract.CommonDataKinds.Organization.TITLE,
				contactor.getJobtitle());
		cv.put(ContactsContract.CommonDataKinds.Organization.DEPARTMENT,
				contactor.getDepartment());
		return cv;
	}

	/**
	 * Known IM labels set TYPE 1 to 6 with a protocol constant. The fallback below stores
	 * customnum in both TYPE and PROTOCOL before decrementing it once.
	 */
	public ContentValues getImCV(Contactor.Im im, long rawId) {
		ContentValues cv = new ContentValues();
		cv.put(ContactsContract.Data.MIMETYPE,
				ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE);
		cv.put(ContactsContract.CommonDataKinds.Im.RAW_CONTACT_ID, rawId);
		cv.put(ContactsContract.CommonDataKinds.Im.DATA, im.address);
		if (im.lable.equals("Windows Live")) {
			cv.put(
					ContactsContract.CommonDataKinds.Im.TYPE,
					1);
			cv.put(
					ContactsContract.CommonDataKinds.Im.PROTOCOL,
					ContactsContract.CommonDataKinds.Im.PROTOCOL_MSN);
			cv.put(ContactsContract.CommonDataKinds.Im.LABEL,
					im.lable);
		} else if (im.lable.equals("雅虎")) {
			cv.put(
					ContactsContract.CommonDataKinds.Im.TYPE,
					2);
			cv.put(
					ContactsContract.CommonDataKinds.Im.PROTOCOL,
					ContactsContract.CommonDataKinds.Im.PROTOCOL_YAHOO);
			cv.put(ContactsContract.CommonDataKinds.Im.LABEL,
					im.lable);
		} else if (im.lable.equals("Skype")) {
			cv.put(
					ContactsContract.CommonDataKinds.Im.TYPE,
					3);
			cv.put(
					ContactsContract.CommonDataKinds.Im.PROTOCOL,
					ContactsContract.CommonDataKinds.Im.PROTOCOL_SKYPE);
			cv.put(ContactsContract.CommonDataKinds.Im.LABEL,
					im.lable);
		} else if (im.lable.equals("QQ")) {
			cv.put(
					ContactsContract.CommonDataKinds.Im.TYPE,
					4);
			cv.put(
					ContactsContract.CommonDataKinds.Im.PROTOCOL,
					ContactsContract.CommonDataKinds.Im.PROTOCOL_QQ);
			cv.put(ContactsContract.CommonDataKinds.Im.LABEL,
					im.lable);
		} else if (im.lable.equals("Google Talk")) {
			cv.put(
					ContactsContract.CommonDataKinds.Im.TYPE,
					5);
			cv.put(
					ContactsContract.CommonDataKinds.Im.PROTOCOL,
					ContactsContract.CommonDataKinds.Im.PROTOCOL_GOOGLE_TALK);
			cv.put(ContactsContract.CommonDataKinds.Im.LABEL,
					im.lable);
		} else if (im.lable.equals("ICQ"))  {
			cv.put(
					ContactsContract.CommonDataKinds.Im.TYPE,
					6);
			cv.put(
					ContactsContract.CommonDataKinds.Im.PROTOCOL,
					ContactsContract.CommonDataKinds.Im.PROTOCOL_ICQ);
			cv.put(ContactsContract.CommonDataKinds.Im.LABEL,
					im.lable);
		} else {
			// TYPE and PROTOCOL both get the pre-decrement value, matching the batch builder
			// getImvalues. The decrement on the last line of the branch prepares the next unknown
			// label.
			cv.put(ContactsContract.CommonDataKinds.Im.TYPE, customnum);
			cv.put(ContactsContract.CommonDataKinds.Im.PROTOCOL,
					customnum);
			cv.put(ContactsContract.CommonDataKinds.Im.LABEL,
					im.lable);
			customnum--;
		}
		return cv;
	}

	/**
	 * TYPE comes from the label, with customnum for unknown labels, and LABEL is always the raw
	 * label text.
	 */
	public ContentValues getAddressCV(Contactor.Address address, long rawId) {
		ContentValues cv = new ContentValues();
		cv.put(ContactsContract.Data.MIMETYPE,
				ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
		cv.put(ContactsContract.CommonDataKinds.StructuredPostal.RAW_CONTACT_ID, rawId);
		if (address.lable.equals("住宅")) {
			cv.put(ContactsContract.CommonDataKinds.StructuredPostal.TYPE,
					ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME);
		} else if (address.lable.equals("公司")) {
			cv.put(ContactsContract.CommonDataKinds.StructuredPostal.TYPE,
					ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK);
		} else if (address.lable.equals("其他")) {
			cv.put(ContactsContract.CommonDataKinds.StructuredPostal.TYPE,
					ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER);
		} else {
			cv.put(ContactsContract.CommonDataKinds.StructuredPostal.TYPE,
					customnum--);
		}
		cv.put(ContactsContract.CommonDataKinds.StructuredPostal.LABEL,
				address.lable);
		// Empty address parts are left out of the row, so those columns are not set. Each check
		// calls equals on the field, so a null part would throw.
		if (!address.country.equals("")) {
			cv.put(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY,
					address.country);
		}
		if (!address.zip.equals("")) {
			cv.put(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE,
					address.zip);
		}
		if (!address.state.equals("")) {
			cv.put(ContactsContract.CommonDataKinds.StructuredPostal.REGION,
					address.state);
		}
		if (!address.city.equals("")) {
			cv.put(ContactsContract.CommonDataKinds.StructuredPostal.CITY,
					address.city);
		}
		if (!address.street.equals("")) {
			cv.put(ContactsContract.CommonDataKinds.StructuredPostal.STREET,
					address.street);
		}
		return cv;
	}

	/**
	 * No LABEL is set here, unlike getBirthdayvalues, so birthdays added to existing contacts
	 * carry only TYPE and START_DATE.
	 */
	public ContentValues getBirthdayCV(String birthday, long rawId) {
		ContentValues cv = new ContentValues();
		cv.put(ContactsContract.Data.MIMETYPE,
				ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE);
		cv.put(ContactsContract.CommonDataKinds.Event.RAW_CONTACT_ID, rawId);
		cv.put(ContactsContract.CommonDataKinds.Event.TYPE,
				ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY);
		cv.put(ContactsContract.CommonDataKinds.Event.START_DATE,
				birthday);
		return cv;
	}

	/**
	 * Every branch writes MIMETYPE, RAW_CONTACT_ID, TYPE and START_DATE. Only the other and custom
	 * branches also store the label.
	 */
	public ContentValues getDateCV(Contactor.Date date, long rawId) {
		ContentValues cv = new ContentValues();
		// The anniversary branch writes no LABEL, so the label text from the file is dropped for
		// these rows.
		if (date.lable.equals("周年纪念日")) {
			cv.put(ContactsContract.Data.MIMETYPE,
					ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE);
			cv.put(ContactsContract.CommonDataKinds.Event.RAW_CONTACT_ID, rawId);
			cv.put(ContactsContract.CommonDataKinds.Event.TYPE,
					ContactsContract.CommonDataKinds.Event.TYPE_ANNIVERSARY);
			cv.put(ContactsContract.CommonDataKinds.Event.START_DATE,
					date.date);
		} else if (date.lable.equals("其他")) {
			cv.put(ContactsContract.Data.MIMETYPE,
					ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE);
			cv.put(ContactsContract.CommonDataKinds.Event.RAW_CONTACT_ID, rawId);
			cv.put(ContactsContract.CommonDataKinds.Event.TYPE,
					ContactsContract.CommonDataKinds.Event.TYPE_OTHER);
			cv.put(ContactsContract.CommonDataKinds.Event.LABEL, date.lable);
			cv.put(ContactsContract.CommonDataKinds.Event.START_DATE,
					date.date);
		} else {
			cv.put(ContactsContract.Data.MIMETYPE,
					ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE);
			cv.put(ContactsContract.CommonDataKinds.Event.RAW_CONTACT_ID, rawId);
			// Takes customnum, then decrements it, so a second unknown date label in the same
			// contact gets one less.
			cv.put(ContactsContract.CommonDataKinds.Event.TYPE, customnum--);
			cv.put(ContactsContract.CommonDataKinds.Event.LABEL, date.lable);
			cv.put(ContactsContract.CommonDataKinds.Event.START_DATE,
					date.date);
		}
		return cv;
	}

	/**
	 * Returns a Note row bound to rawId, inserted by the caller without a duplicate check.
	 */
	public ContentValues getNotesCV(String note, long rawId) {
		ContentValues cv = new ContentValues();
		cv.put(ContactsContract.Data.MIMETYPE,
				ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE);
		cv.put(ContactsContract.CommonDataKinds.Note.RAW_CONTACT_ID, rawId);
		cv.put(ContactsContract.CommonDataKinds.Note.NOTE, note);
		return cv;
	}

	/**
	 * Both URL and label are stored as parsed. The caller inserts the row only when no Website row
	 * for this raw contact has the same URL.
	 */
	public ContentValues getUrlsCV(Contactor.Url url, long rawId) {
		ContentValues cv = new ContentValues();
		cv.put(ContactsContract.Data.MIMETYPE,
				ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);
		cv.put(ContactsContract.CommonDataKinds.Website.RAW_CONTACT_ID, rawId);
		cv.put(ContactsContract.CommonDataKinds.Website.URL, url.address);
		cv.put(ContactsContract.CommonDataKinds.Website.LABEL, url.lable);
		return cv;
	}
}
