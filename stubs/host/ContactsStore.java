/*
 * Stand-in for the phone's contacts store (the provider of the authority com.android.contacts),
 * which the Robolectric host doesn't have. It keeps raw contacts and their data rows for real in
 * SQLite and serves what the app uses: contacts, contacts/<id>/data, raw_contacts (queried by
 * display name), data (inserted, queried and deleted by raw contact and column) and applyBatch.
 * Each raw contact is its own contact. Its display name is family, middle and given name joined
 * without spaces, the rule that Contactor.getDisplayname follows.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

public class ContactsStore extends ContentProvider {
	public static final String AUTHORITY = "com.android.contacts";
	private static final String NAME = "vnd.android.cursor.item/name";
	private static final int CONTACTS = 1, CONTACT_DATA = 2, RAW_CONTACTS = 3, DATA = 4;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI(AUTHORITY, "contacts", CONTACTS);
		MATCHER.addURI(AUTHORITY, "contacts/#/data", CONTACT_DATA);
		MATCHER.addURI(AUTHORITY, "raw_contacts", RAW_CONTACTS);
		MATCHER.addURI(AUTHORITY, "data", DATA);
	}

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
						+ " account_name TEXT, account_type TEXT, display_name TEXT)");
				StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
						+ " raw_contact_id INTEGER NOT NULL, mimetype TEXT NOT NULL");
				for (int i = 1; i <= 15; i++)
					data.append(", data").append(i).append(" TEXT");
				db.execSQL(data.append(")").toString());
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		}.getWritableDatabase();
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		switch (MATCHER.match(uri)) {
		case CONTACTS:
			builder.setTables("(SELECT contact_id AS _id, display_name FROM raw_contacts)");
			break;
		case CONTACT_DATA:
			builder.setTables("data");
			builder.appendWhere("raw_contact_id IN (SELECT _id FROM raw_contacts WHERE contact_id = "
					+ Long.parseLong(uri.getPathSegments().get(1)) + ")");
			break;
		case RAW_CONTACTS:
			builder.setTables("raw_contacts");
			break;
		case DATA:
			builder.setTables("data");
			break;
		default:
			throw new IllegalArgumentException("unknown uri " + uri);
		}
		return builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		switch (MATCHER.match(uri)) {
		case RAW_CONTACTS:
			long raw = db.insertOrThrow("raw_contacts", null, values);
			db.execSQL("UPDATE raw_contacts SET contact_id = _id WHERE _id = ?", new Object[] { raw });
			return Uri.withAppendedPath(uri, Long.toString(raw));
		case DATA:
			long id = db.insertOrThrow("data", null, values);
			if (NAME.equals(values.getAsString("mimetype")))
				db.execSQL("UPDATE raw_contacts SET display_name = (SELECT IFNULL(data3, '') || IFNULL(data5, '')"
						+ " || IFNULL(data2, '') FROM data WHERE _id = ?) WHERE _id = ?",
						new Object[] { id, values.getAsLong("raw_contact_id") });
			return Uri.withAppendedPath(uri, Long.toString(id));
		default:
			throw new IllegalArgumentException("unknown uri " + uri);
		}
	}

	/** Deletes data rows, or raw contacts with their data. */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		switch (MATCHER.match(uri)) {
		case RAW_CONTACTS:
			int count = db.delete("raw_contacts", selection, selectionArgs);
			db.execSQL("DELETE FROM data WHERE raw_contact_id NOT IN (SELECT _id FROM raw_contacts)");
			return count;
		case DATA:
			return db.delete("data", selection, selectionArgs);
		default:
			throw new IllegalArgumentException("unknown uri " + uri);
		}
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("the app updates no contact");
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
