/*
 * Reads and writes transfer records in the loadfile table, whose state column holds 'ing', 'paste'
 * or 'over'. The constructor opens one writable database and keeps it in a field; every method
 * uses that handle until close() nulls it. AddFile always starts a row in 'ing', setAllPaste and
 * setAllStart swap 'ing' and 'paste' in bulk, and setState writes any state for one row. The list
 * methods turn each matching row into a LoadFile.
 */
package com.ralvono.jmyp.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralvono.jmyp.tools.LoadFile;

import java.util.ArrayList;
import java.util.List;

public class FileDAO {

	private DBHelper dbHelper;
	private SQLiteDatabase database;

	public FileDAO(Context context) {
		dbHelper = new DBHelper(context);
		// The first call runs DBHelper.onCreate, so the table exists before any query here.
		database = dbHelper.getWritableDatabase();
	}

	/**
	 * Returns false instead of throwing when execSQL fails, for example when a null argument
	 * breaks a not null column.
	 */
	public Boolean AddFile(String name, String localpath, String type,
			String title, String cloudpath, String cloudroot) {
		Boolean ok = true;
		String sql = "insert into loadfile(type,localpath,name,cloudpath,title,state,cloudroot) values(?,?,?,?,?,?,?)";
		// The array must follow the column order of the insert: type, localpath, name, cloudpath,
		// title, state, cloudroot.
		Object[] obj = new Object[] { type, localpath, name, cloudpath, title,
				"ing", cloudroot };
		try {
			database.execSQL(sql, obj);
			ok = true;
		} catch (Exception e) {
			ok = false;
		}
		return ok;
	}

	/*
	 * 获取所有文件列表
	 */
	public List<LoadFile> getIngAndPasteFiles() {
		List<LoadFile> list = new ArrayList<LoadFile>();
		// Selects every row whatever its state, so rows in 'over' are returned too.
		String sql = "select * from loadfile";
		Cursor cursor = database.rawQuery(sql, null);
		while (cursor.moveToNext()) {
			// Columns are looked up by name, so their order in the table does not matter, but the
			// LoadFile arguments must stay in the order id, type, localpath, name, cloudpath,
			// title, state, cloudroot.
			LoadFile item = new LoadFile(cursor.getInt(cursor
					.getColumnIndex("_id")), cursor.getString(cursor
					.getColumnIndex("type")), cursor.getString(cursor
					.getColumnIndex("localpath")), cursor.getString(cursor
					.getColumnIndex("name")), cursor.getString(cursor
					.getColumnIndex("cloudpath")), cursor.getString(cursor
					.getColumnIndex("title")), cursor.getString(cursor
					.getColumnIndex("state")), cursor.getString(cursor
					.getColumnIndex("cloudroot")));
			list.add(item);
		}
		// Closes the cursor before returning; an empty table gives an empty list, never null.
		cursor.close();
		return list;
	}

	/*
	 * 获取正在下载的列表
	 */
	public List<LoadFile> getIngFiles() {
		List<LoadFile> list = new ArrayList<LoadFile>();
		String sql = "select * from loadfile where state ='ing'";
		Cursor cursor = database.rawQuery(sql, null);
		while (cursor.moveToNext()) {
			LoadFile item = new LoadFile(cursor.getInt(cursor
					.getColumnIndex("_id")), cursor.getString(cursor
					.getColumnIndex("type")), cursor.getString(cursor
					.getColumnIndex("localpath")), cursor.getString(cursor
					.getColumnIndex("name")), cursor.getString(cursor
					.getColumnIndex("cloudpath")), cursor.getString(cursor
					.getColumnIndex("title")), cursor.getString(cursor
					.getColumnIndex("state")), cursor.getString(cursor
					.getColumnIndex("cloudroot")));
			list.add(item);
		}
		cursor.close();
		return list;
	}

	/*
	 * 将所有暂停状态转化为开始状态
	 */
	public void setAllStart() {
		// Only 'paste' rows change; rows in 'over' keep their state.
		String sql = "UPDATE loadfile SET state = 'ing' WHERE state = 'paste'";
		database.execSQL(sql);
	}

	/*
	 * 将所有开始状态转化为暂停状态
	 */
	public void setAllPaste() {

		String sql = "UPDATE loadfile SET state = 'paste' WHERE state = 'ing'";
		database.execSQL(sql);
	}

	/*
	 * 获取完成下载的列表
	 */
	public List<LoadFile> getOverFiles() {
		List<LoadFile> list = new ArrayList<LoadFile>();
		String sql = "select * from loadfile where state='over'";
		Cursor cursor = database.rawQuery(sql, null);
		while (cursor.moveToNext()) {
			LoadFile item = new LoadFile(cursor.getInt(cursor
					.getColumnIndex("_id")), cursor.getString(cursor
					.getColumnIndex("type")), cursor.getString(cursor
					.getColumnIndex("localpath")), cursor.getString(cursor
					.getColumnIndex("name")), cursor.getString(cursor
					.getColumnIndex("cloudpath")), cursor.getString(cursor
					.getColumnIndex("title")), cursor.getString(cursor
					.getColumnIndex("state")), cursor.getString(cursor
					.getColumnIndex("cloudroot")));
			list.add(item);
		}
		cursor.close();
		return list;
	}

	/*
	 * 删除文件下载信息
	 */
	public void deleteFile(int _id) {
		String sql = "delete from loadfile where _id=?";
		// If no row has this _id, nothing is deleted and no error is raised.
		Object[] obj = new Object[] { _id };
		database.execSQL(sql, obj);
	}

	/*
	 * 清空下载列表
	 */
	public void dropFiles() {
		String sql = "delete from loadfile";
		database.execSQL(sql);
		// After every row is deleted, resetting the sequence makes the next insert get _id 1
		// again: seq 0 plus one.
		idToZero("loadfile");
	}

	/*
	 * 清空完成的下载列表
	 */
	public void dropOverFiles() {
		String sql = "delete from loadfile where state='over'";
		database.execSQL(sql);
	}

	/*
	 * 将id置为0
	 */
	public void idToZero(String tbName) {
		// If nothing was ever inserted into the table, sqlite_sequence has no row for it and this
		// update changes nothing.
		String sql = "UPDATE sqlite_sequence SET seq = 0 WHERE name = ?";
		database.execSQL(sql, new Object[] { tbName });
	}

	/*
	 * 设置文件状态
	 */
	public void setState(String state, int _id) {
		String sql = "UPDATE loadfile SET state = ? WHERE _id = ?";
		// String.valueOf turns a null state into the text "null", which passes the not null
		// constraint.
		database.execSQL(sql, new Object[] { String.valueOf(state), _id });
	}

	public void close() {
		// The null check lets close be called more than once.
		if (database != null) {
			database.close();
			database = null;
		}
	}
}
