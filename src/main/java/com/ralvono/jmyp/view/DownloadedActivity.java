/*
 * Shows the user's Download folder as a browsable list. A tap opens a folder, and the back key or
 * back button climbs one level, leaving the screen from the root. A long press offers upload or
 * delete. Delete is handed to a background service by broadcast; the service answers with the row
 * position, and the receiver then drops that row from the shown list.
 */
package com.ralvono.jmyp.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralvono.etaray.jmyp.R;
import com.ralvono.jmyp.adapter.DownloadedFileAdapter;
import com.ralvono.jmyp.ftp.User;
import com.ralvono.jmyp.tools.FileInfo;
import com.ralvono.jmyp.tools.FileOperation;

import java.io.File;
import java.util.List;

/**
 * 已下载的文件：列出Download文件夹，长按一行可上传或删除
 */
public class DownloadedActivity extends Activity {
	/**
	 * rootPath is fixed in onCreate; currentPath names the folder whose entries fill fileInfos.
	 */
	private String rootPath, currentPath;
	private TextView pathTextView;
	private ListView listView;
	private List<FileInfo> fileInfos;
	private DownloadedFileAdapter adapter;
	private PopupWindow mPw;
	private RefreshReceiver refreshReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_downloadedfile);
		rootPath = User.getLocalPath() + "/Download";
		pathTextView = (TextView) findViewById(R.id.textview_filepath);
		listView = (ListView) findViewById(R.id.filelist);
		findViewById(R.id.backbutton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goUp();
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Only folders open on tap; a tap on a file does nothing.
				if (fileInfos.get(position).IsDirectory)
					viewFiles(fileInfos.get(position).Path);
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
				showMenu(v, position);
				// Returning true consumes the press so the normal click does not also fire.
				return true;
			}
		});
		// ThreadService删除本地文件后发回该行的位置
		refreshReceiver = new RefreshReceiver();
		registerReceiver(refreshReceiver, new IntentFilter("com.ralvono.jmyp.DownloadedActivity.refresh"));
		viewFiles(rootPath);
	}

	@Override
	protected void onDestroy() {
		// Unregisters the receiver registered in onCreate so it does not outlive the activity.
		unregisterReceiver(refreshReceiver);
		super.onDestroy();
	}

	private void viewFiles(String path) {
		List<FileInfo> files = FileOperation.getFiles(this, path);
		// When the folder cannot be listed, the list, path and label stay as they were.
		if (files != null) {
			fileInfos = files;
			currentPath = path;
			// Shows the path below the root: with root /x/Download, /x/Download/a gives /a, and
			// the root itself gives an empty label.
			pathTextView.setText(path.substring(rootPath.length()));
			adapter = new DownloadedFileAdapter(this, fileInfos, User.sh);
			listView.setAdapter(adapter);
		}
	}

	private void goUp() {
		// At the root, the back action closes the screen rather than climbing above Download.
		if (currentPath.equals(rootPath))
			finish();
		else
			viewFiles(new File(currentPath).getParent());
	}

	/**
	 * position is captured when the menu opens, and both buttons use it to pick the row.
	 */
	private void showMenu(View row, final int position) {
		View view = getLayoutInflater().inflate(R.layout.popupwindow_upload_button, null);
		mPw = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
		// A background drawable is set so that touches outside the popup dismiss it.
		mPw.setBackgroundDrawable(new ColorDrawable());
		mPw.setOutsideTouchable(true);
		mPw.showAsDropDown(row);
		view.findViewById(R.id.fileitem_upload).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPw.dismiss();
				Intent intent = new Intent(DownloadedActivity.this, UploadAimActivity.class);
				intent.putExtra("path", fileInfos.get(position).Path);
				startActivity(intent);
			}
		});
		view.findViewById(R.id.fileitem_del).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPw.dismiss();
				Intent intent = new Intent("com.ralvono.jmyp.service.localdel");
				intent.putExtra("localpath", fileInfos.get(position).Path);
				intent.putExtra("position", position);
				sendBroadcast(intent);
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goUp();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private class RefreshReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// -1 when the extra is missing; the range check also ignores positions past the end of
			// the current list.
			int position = intent.getIntExtra("position", -1);
			if (position >= 0 && position < fileInfos.size()) {
				fileInfos.remove(position);
				adapter.notifyDataSetChanged();
			}
		}
	}
}
