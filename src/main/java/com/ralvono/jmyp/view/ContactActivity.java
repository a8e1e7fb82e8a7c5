/*
 * Offers backup and restore of the phone's contacts for the personal "我的文件" space, both gated on
 * FileOperation.isKey having a key for that name. Backup counts the contacts, shows a progress
 * dialog at 0 of that count and hands the count to a WriteThread on a background thread. Restore
 * opens ContactListActivity on the fixed AddressList.xml in the automatic backup folder.
 */
package com.ralvono.jmyp.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.ralvono.etaray.jmyp.R;
import com.ralvono.jmyp.contact.WriteThread;
import com.ralvono.jmyp.tools.FileOperation;

public class ContactActivity extends Activity{
	/**
	 * Fixed to the personal space; every key check in this screen uses it.
	 */
	String title="我的文件";      //群的名称
	private Button recoverButton;
	private Button backupButton;
	private Button backButton;
	Context context;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact);
		context=this;
		
		backupButton=(Button) findViewById(R.id.btn_backup);
		backupButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Without a key only a warning is shown, and the dialog's button just dismisses
				// it.
				if (!FileOperation.isKey(title.trim())) {
					new AlertDialog.Builder(ContactActivity.this)
							.setTitle("警告")
							.setMessage("请先设置密钥！")
							.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface arg0, int arg1) {
										}
									}).show();
				} else { // 已设置密钥，开始备份通讯录
					ContentResolver res = context.getContentResolver();
					Uri uri = Uri.parse("content://com.android.contacts/contacts");
					// The query is used only for its row count, and the cursor is closed right
					// after counting.
					Cursor cursor = res.query(uri, null, null, null, null);
					int contactSum = cursor.getCount();//得到联系人数量
					cursor.close();

					// The dialog opens on the UI thread before the writer thread starts, with the
					// text beginning at 0 of the total.
					TipsDialog.StartProgressDialog(context, "通讯录备份",
							"正在备份通讯录:" + "0/" + contactSum);

					// 启动写线程
					Thread th=new Thread(new WriteThread(ContactActivity.this, contactSum));
					th.start();

				}

			}
		});
		recoverButton=(Button) findViewById(R.id.btn_recover);
		recoverButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if (!FileOperation.isKey(title.trim())) {
					new AlertDialog.Builder(ContactActivity.this)
							.setTitle("警告")
							.setMessage("请先设置密钥！")
							.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface arg0, int arg1) {

										}
									}).show();
				} else { // 已设置密钥，进入备份记录列表
					Intent intent=new Intent(context,ContactListActivity.class);
					// These extras name the file whose version history ContactListActivity asks
					// the server for.
					intent.putExtra("name", "AddressList.xml");
					intent.putExtra("path", "/我的自动备份文件夹/通讯录");
					intent.putExtra("title", "我的文件");
					context.startActivity(intent);
				}

			
			}

		});
		backButton=(Button) findViewById(R.id.backbutton);
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				ContactActivity.this.finish();
			}
		});

	}
}
