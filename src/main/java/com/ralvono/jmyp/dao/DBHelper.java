/*
 * Opens, or on first use creates, the local SQLite database of file transfer records, which has
 * the single table loadfile.
 */
package com.ralvono.jmyp.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "jmyp.db";
	private static final int DATABASE_VERSION = 1;

	public DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// AUTOINCREMENT makes SQLite keep the last issued _id in sqlite_sequence, which
		// FileDAO.idToZero rewrites; every column but _id is not null, so an insert with a null
		// value fails.
		String sql = "create table if not exists loadfile(_id integer PRIMARY KEY AUTOINCREMENT,type varchar(10) not null,"
				+ "localpath varchar(150) not null,"
				+ "name varchar(100) not null,"
				+ "cloudpath varchar(150)  not null,"
				+ "title varchar(100) not null,"
				+ "state varchar(10) not null,cloudroot varchar(150) not null)";
		db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
