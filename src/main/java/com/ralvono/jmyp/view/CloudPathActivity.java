/*
 * Lets the user browse folders on the FTP account that matches the "title" extra and returns the
 * folder they settle on. Each load runs the shared runnable on a fresh thread: it closes the
 * previous FTP connection, opens a new one, lists currentPath into cloudFiles and posts a message
 * so the handler, on the UI thread, shows the path and rebuilds the list in init. Tapping a
 * folder, the back button and the back key all change currentPath first and then start that
 * runnable again. The OK button hands currentPath back to the caller under "cloudPath" with
 * RESULT_OK.
 */
package com.ralvono.jmyp.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvono.etaray.jmyp.R;
import com.ralvono.jmyp.adapter.CloudPathAdapter;
import com.ralvono.jmyp.ftp.FTP;
import com.ralvono.jmyp.ftp.User;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.net.ftp.FTPFile;

public class CloudPathActivity extends Activity {
	private TextView pathTitle;
	private Button backButton;
	private Button okButton;

	List<FTPFile> cloudFiles;
	private ListView listView_Cloud=null;
	private FTP ftp;
	String title;
	private Thread mThread;
	/**
	 * Remote folder being shown; it is replaced by the "cloudPath" extra in onCreate and changed
	 * by navigation before every reload.
	 */
	private String currentPath = "";
	private String localPath="";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cloudpath);

		Intent intent = getIntent();
		title = intent.getExtras().getString("title");
		currentPath=intent.getStringExtra("cloudPath");
		localPath=intent.getStringExtra("currentPath");
		pathTitle=(TextView) findViewById(R.id.cloudPathTitle);
		
		backButton = (Button) findViewById(R.id.backbutton);
		okButton=(Button) findViewById(R.id.okButton);
		okButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent mIntent = new Intent();  
				mIntent.putExtra("cloudPath", currentPath);
				setResult(RESULT_OK, mIntent);  
				CloudPathActivity.this.finish();
			}
		});
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Drops two path segments: "/a/b/" becomes "/a/b" then "/a" and reloads "/a";
				// "/a/" becomes "/a" then "" and reloads the root. A path with no "/" at all, such
				// as the root "", ends the screen instead.
				if (currentPath.contains("/")) {
					currentPath = currentPath.substring(0,
							currentPath.lastIndexOf("/"));
					Log.i("FloderPath.lastIndexOf('/')", currentPath);
					if (currentPath.contains("/")) {
						currentPath = currentPath.substring(0,
								currentPath.lastIndexOf("/"));
						Log.i("FloderPath.lastIndexOf('/')+1", currentPath);
						Thread mThread = new Thread(runnable);
						mThread.start();
					}else {
						currentPath="";
						Thread mThread = new Thread(runnable);
						mThread.start();
					}
				}else {
					currentPath="/";
					CloudPathActivity.this.finish();
				}
			}
		});
		mThread = new Thread(runnable);
		mThread.start();
	}

	Runnable runnable = new Runnable() {

		@Override
		public void run() {
			// Each load closes the connection left by the previous one before building its own.
			if (ftp!=null) {
				try {
					ftp.closeConnect();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// The personal entry logs in with the bare user name; a group logs in as
			// userName_title.
			if (title.equals("我的文件")) {
				ftp = new FTP(User.userName,User.password, title,
						CloudPathActivity.this);
			} else {
				ftp = new FTP(User.userName+"_"+title,User.password, title,
						CloudPathActivity.this);
			}
			try {
				ftp.openConnect();
				cloudFiles = new ArrayList<FTPFile>();
				cloudFiles = ftp.listFiles(currentPath); 
				// cloudFiles is filled on this worker thread and read on the UI thread after this
				// message. An IOException skips the message, so the list keeps its old contents.
				mHandler.obtainMessage(1, "加载文件列表").sendToTarget();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	};
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Both the code and the text have to match what the runnable posts.
			if (msg.what == 1 && msg.obj.equals("加载文件列表")) {
				pathTitle.setText(currentPath);
				init();
			}
		}
	};

	/**
	 * Builds a fresh adapter over cloudFiles on every load; rows that are files do nothing when
	 * tapped.
	 */
	public void init() {
		
		this.listView_Cloud=(ListView) findViewById(R.id.CloudPath_listview);

		CloudPathAdapter cloudAdapter = new CloudPathAdapter(this, cloudFiles, User.sh,"我的文件",currentPath);
		listView_Cloud.setAdapter(cloudAdapter);

		listView_Cloud.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				try {
					FTPFile file = cloudFiles.get(position);
					if (file.isDirectory()) {
						System.out.println(file.getName());
						// From the root "", this gives "/name/". A path that ends in "/" gets only
						// the name and a trailing "/"; one that back left without it, such as
						// "/a", gets "/" first. The back logic relies on that trailing "/".
						if (currentPath.endsWith("/")) {
							currentPath=currentPath+file.getName()+"/";
						}else {
							currentPath=currentPath+"/"+file.getName()+"/";
						}
						
						mThread = new Thread(runnable);
						mThread.start();
					}
				} catch (Exception e) {

				}
			}
		});

	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Applies the same path steps as the back button, so the system back key walks up folders
		// before it ends the screen; returning true stops the default handling.
		boolean bln = false;// 判断是否是back键，是的话进入回调，否则走默认
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {// 按下back键
			if (currentPath.contains("/")) {
				currentPath = currentPath.substring(0,
						currentPath.lastIndexOf("/"));
				Log.i("FloderPath.lastIndexOf('/')", currentPath);
				if (currentPath.contains("/")) {
					currentPath = currentPath.substring(0,
							currentPath.lastIndexOf("/"));
					Log.i("FloderPath.lastIndexOf('/')+1", currentPath);
					Thread mThread = new Thread(runnable);
					mThread.start();
				}else {
					currentPath="";
					Thread mThread = new Thread(runnable);
					mThread.start();
				}
			}else {
				currentPath="/";
				CloudPathActivity.this.finish();
			}
			bln = true;// 返回true值进入回调
		} else
			bln = super.onKeyDown(keyCode, event);// 其他事件走默认
		return bln;
	}
}
