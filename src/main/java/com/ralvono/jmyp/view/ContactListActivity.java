/*
 * Lists the saved versions of one backed-up file on the FTP server and lets the user delete one.
 * The shared runnable logs in, sends a SITE GETVERSIONHIST command for path/name, parses the reply
 * into the versionName, versions and versionSize lists on the UI thread, then posts a message
 * whose handler builds the list in init and closes the progress dialog. Deleting sends a broadcast
 * to another component; a refresh broadcast received afterwards clears the lists and runs the
 * runnable again. The receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.ralvono.jmyp.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.ralvono.etaray.jmyp.R;
import com.ralvono.jmyp.adapter.ContactAdapter;
import com.ralvono.jmyp.ftp.User;
import com.ralvono.jmyp.ftp.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

public class ContactListActivity extends Activity {
	private Button backButton;

	private ListView listView_Cloud = null;
	private FTPClient ftpClient;
	private String title = "我的文件";
	private String path;
	private String name;
	private Thread mThread;

	/**
	 * Three parallel lists filled together, so the same index refers to the same version in each.
	 */
	private List<String> versionName;
	private List<String> versionSize;
	private List<String> versions;

	ActivityRefreshBroadcastReceiver refreshBroadcastReceiver = null;// 定义广播接收者
	/**
	 * Checked and set at the top of the runnable, so a load started while another is still running
	 * does nothing.
	 */
	Boolean runningBoolean = false;// 加载版本记录的标志，每次只能一个线程运行
	ContactAdapter contactAdapter;
	Context context = this;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contactlist);
		// Registered here and released in onDestroy; while registered, each refresh broadcast
		// triggers a reload.
		refreshBroadcastReceiver = new ActivityRefreshBroadcastReceiver();
		IntentFilter filter = new IntentFilter(
				"com.ralvono.jmyp.cloudactivity.refresh"); // 接收刷新广播
		context.registerReceiver(refreshBroadcastReceiver, filter); // 注册广播接收者


		ftpClient = new FTPClient();

		Intent intent = getIntent();
		title = intent.getStringExtra("title");
		path = intent.getStringExtra("path");
		name = intent.getStringExtra("name");
		versionName = new ArrayList<String>();
		versionSize = new ArrayList<String>();
		versions = new ArrayList<String>();
		backButton = (Button) findViewById(R.id.backbutton);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ContactListActivity.this.finish();
			}
		});
		
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		customView = inflater.inflate(R.layout.popupwindow_menu, null);

		// The progress dialog opened here is closed by the handler on success and on failure
		// alike.
		TipsDialog.StartProgressDialog(context, "提示", "正在加载备份记录");
		mThread = new Thread(runnable);
		mThread.start();
	}

	Runnable runnable = new Runnable() {

		@Override
		public void run() {
			if (runningBoolean == false) {
				runningBoolean = true;

				try {
					ftpClient.setControlEncoding("utf-8");
					ftpClient.connect(Util.SERVER, Util.PORT);
					int reply = ftpClient.getReplyCode();
					System.out.println("响应值：" + reply);
					// Any reply outside the 2xx range ends the attempt through the IOException
					// path, which reports failure.
					if (!FTPReply.isPositiveCompletion(reply)) {
						ftpClient.disconnect();
						throw new IOException("connect fail: " + reply);
					}

					if (title.equals("我的文件")) {
						// The password sent is the user's password with Util.VERSION appended;
						// groups use the userName_title login.
						ftpClient.login(User.userName, User.password + Util.VERSION);
					} else {
						ftpClient.login(User.userName + "_" + title, User.password + Util.VERSION);
					}

				reply = ftpClient.getReplyCode();
					Log.d("登陆响应值：", reply + "");
					// 230 is the FTP code for a completed login; any other reply is reported as
					// failure without sending the command.
					if (reply == 230) {
						ftpClient.sendCommand("SITE GETVERSIONHIST "
								+ path + "/" + name);
						reply = ftpClient.getReplyCode();
						if (reply == 200) {
							String versionHis = ftpClient.getReplyString();
							// filePath is the text from the "/" of the first "</" up to the first
							// ">", and the version lines lie between the first "[" and the last
							// "]", one per line. For example, filePath
							// "/我的自动备份文件夹/通讯录/AddressList.xml" and the line "3\t1024" yield the
							// name "AddressList.xml<VERSION_HISTORY:3>", version "3" and size
							// "1024".
							String filePath = versionHis.substring(
									versionHis.indexOf("</") + 1,
									versionHis.indexOf(">"));
							final String[] vsInfo = versionHis.substring(
									versionHis.indexOf("[") + 1,
									versionHis.lastIndexOf("]")).split("\n");
							// The lists are cleared right before refilling so that repeated loads
							// do not duplicate rows. They change on the UI thread only, and a line
							// without a tab holds no version.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									versionName.clear();
									versions.clear();
									versionSize.clear();
									for (int i = 0; i < vsInfo.length; i++) {
										if (vsInfo[i].split("\t").length < 2)
											continue;
										versionName
												.add(filePath.substring(filePath
														.lastIndexOf("/") + 1)
														+ "<VERSION_HISTORY:"
														+ vsInfo[i].split("\t")[0]
																.trim() + ">");
										versions.add(vsInfo[i].split("\t")[0]);
										versionSize.add(vsInfo[i].split("\t")[1]);
									}
									if (contactAdapter != null)
										contactAdapter.notifyDataSetChanged();
								}
							});
							// The list update was queued on the main thread first, and this
							// handler runs there too, so init sees the filled lists. An obj of 1
							// means success and 0 means failure.
							mHandler.obtainMessage(1, 1).sendToTarget();
						} else {
							mHandler.obtainMessage(1, 0).sendToTarget();
						}
					} else {
						mHandler.obtainMessage(1, 0).sendToTarget();
					}
				} catch (IOException e) {
					mHandler.obtainMessage(1, 0).sendToTarget();
					e.printStackTrace();
				}
				try {
					// The connection is closed after every attempt, so each load logs in afresh.
					ftpClient.disconnect();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Cleared only after the disconnect, so the next refresh can start a new load.
				runningBoolean = false;
			}
		}
	};
	// 与线程交互渲染界面
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only success builds the list; the dialog closes either way.
			if (msg.what == 1 && msg.obj.equals(1)) {
				init();
			}
			TipsDialog.CloseProgressDialog();
		}

	};

	public void init() {
		
		this.listView_Cloud=(ListView) findViewById(R.id.allcontacts);

		// A new adapter is built on every successful load; refreshes also notify it from the
		// runnable's UI update.
		contactAdapter = new ContactAdapter(context, versionName, versions, versions);
		listView_Cloud.setAdapter(contactAdapter);
		listView_Cloud.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					final int position, long arg3) {
				new AlertDialog.Builder(context).setTitle("提示")
						.setMessage("确定要删除该备份吗？")
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								
								// 发送删除广播，删除选中的备份版本
								ArrayList<String> filename = new ArrayList<String>();
								// The broadcast carries the versioned display name, such as
								// "AddressList.xml<VERSION_HISTORY:3>", as the single file to
								// delete.
								filename.add(versionName.get(position));
								Intent intent = new Intent(
										"com.ralvono.jmyp.service.delete");
								intent.putStringArrayListExtra("filenames",
										filename);
								intent.putExtra("title", "我的文件");
								intent.putExtra("currentPath", "/我的自动备份文件夹/通讯录/");
								context.sendBroadcast(intent);
								TipsDialog
										.StartProgressDialog(context, "删除",
												"正在删除文件，请稍等！");
							
							}
						})
						.setNegativeButton("取消", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface arg0, int arg1) {}
						}).show();
				// Returning false leaves the long press unconsumed.
				return false;
			}
		});
		
	}


	/***************** 弹出窗口 *********************/
	View customView;

	@Override
	protected void onDestroy() {
		if (refreshBroadcastReceiver != null) { // 销毁广播接收者
			unregisterReceiver(refreshBroadcastReceiver);
			refreshBroadcastReceiver = null;
		}
		super.onDestroy();
	}

	// 广播接收器
	private class ActivityRefreshBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The receiver runs on the main thread, so clearing here cannot overlap the runnable's
			// list update, which runs there as well.
			versionName.clear();
			versions.clear();
			versionSize.clear();
			// Before the first load succeeds there is no adapter yet.
			if (contactAdapter != null)
				contactAdapter.notifyDataSetChanged();
			Thread nThread = new Thread(runnable);
			nThread.start();
			if (contactAdapter != null)
				contactAdapter.notifyDataSetChanged();
		}
	}

}
