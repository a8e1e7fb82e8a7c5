/*
 * Shows the stored versions of one cloud file and lets the user delete or download one of them. On
 * creation, and again on each refresh broadcast, a background runnable logs in to the FTP server
 * and sends a custom SITE command for the file named by the "path" and "name" extras. It parses
 * the reply into three parallel lists on the UI thread, and the adapter displays two of them. A
 * long press opens a popup whose actions use the same list position: delete broadcasts a request,
 * and download queues a transfer record and opens the transfers screen.
 */
package com.ralvono.jmyp.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvono.etaray.jmyp.R;
import com.ralvono.jmyp.adapter.VersionAdapter;
import com.ralvono.jmyp.dao.FileDAO;
import com.ralvono.jmyp.ftp.User;
import com.ralvono.jmyp.ftp.Util;
import com.ralvono.jmyp.tools.FileOperation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

/**
 * Activity that lists the versions of one remote file and acts on a chosen one.
 */
public class VersionHistoryActivity extends Activity {
	
	private Context context;

	private Button backButton;
	private ListView versionListView;

	private FTPClient ftpClient;
	private Thread mThread;
	/**
	 * Set while a fetch runs; a run that finds it true returns without doing anything.
	 */
	private Boolean IsRunning=false;
	private VersionAdapter versionAdapter;
	/**
	 * Parallel to versions and versionSize: entry i of all three comes from the same reply line,
	 * so a list position indexes each of them.
	 */
	private List<String> versionName;
	private List<String> versions;
	private List<String> versionSize;
	/**
	 * Replaced in onCreate by the "title" extra; the default value selects the plain user login in
	 * the runnable.
	 */
	private String title="我的文件";
	private PopupWindow mPw;
	private String path,name;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_version_history);
		context = this;
		refreshBroadcastReceiver = new RefreshBroadcastReceiver();
		IntentFilter filter = new IntentFilter("com.ralvono.jmyp.cloud.refresh");
		// Registered here and unregistered in onDestroy; each broadcast on this action triggers a
		// fresh fetch.
		context.registerReceiver(refreshBroadcastReceiver, filter);
		ftpClient = new FTPClient();
		
		Intent intent=getIntent();
		title=intent.getStringExtra("title");
		path=intent.getStringExtra("path");
		name=intent.getStringExtra("name");
		
		versionName=new ArrayList<String>();
		versionSize=new ArrayList<String>();
		versions=new ArrayList<String>();
		
		initView();
		
		mThread=new Thread(runnable);
		mThread.start();
	}
	
	@Override
	protected void onDestroy() {
		if (refreshBroadcastReceiver != null) {
			unregisterReceiver(refreshBroadcastReceiver);
			refreshBroadcastReceiver = null;
		}
		super.onDestroy();
	}

	private void initView() {
		backButton = (Button) findViewById(R.id.backbutton);
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		versionListView=(ListView) findViewById(R.id.version_listview);
		versionAdapter=new VersionAdapter(context, versions, versionSize);
		versionListView.setAdapter(versionAdapter);
		versionListView.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					final int position, long arg3) {
				// A long press while the popup is showing only closes it, so presses alternate
				// between opening and closing.
				if(mPw!=null&&mPw.isShowing()){
					mPw.dismiss();
					mPw=null;
				}
				else {
					LayoutInflater mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					View prView = mInflater.inflate(R.layout.popupwindow_version, null);
					// An alpha of 100 out of 255 makes the popup background partly transparent.
					prView.getBackground().setAlpha(100);
					mPw = new PopupWindow(prView, android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
					mPw.setBackgroundDrawable(new BitmapDrawable());
					mPw.setFocusable(true);
					
					int location[] = new int[2];
					arg1.getLocationOnScreen(location);
					int h=(int)User.sh;
					int height = arg1.getHeight();
					
					// Show above the item when there is too little room below it
					if((h - location[1]) < 400.0f){
						mPw.showAtLocation(arg1, Gravity.NO_GRAVITY, location[0],
								location[1] - height - 4);
					}
					else {
						mPw.showAsDropDown(arg1);
					}
					mPw.setOutsideTouchable(true);
					
					TextView deleteButton = (TextView) prView
							.findViewById(R.id.version_delete);
					TextView downloadButton=(TextView) prView
							.findViewById(R.id.version_download);
					deleteButton.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View arg0) {
							Log.d("删除", "开始删除");
							// Both actions require User.key; without it they only show a warning
							// dialog.
							if(User.key==null){
								new AlertDialog.Builder(context).setTitle("警告").setMessage("请先设置密钥！").setPositiveButton("确定", new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface arg0, int arg1) {
									}
								}).show();
							}
							else {
								// The delete receiver gets a one-element list holding the
								// versioned name, such as "a.txt<VERSION_HISTORY:3>", plus the
								// title and current path.
								ArrayList<String> filename=new ArrayList<String>();
								filename.add(versionName.get(position));
								Intent deleteIntent=new Intent("com.ralvono.jmyp.service.delete");
								deleteIntent.putStringArrayListExtra("filenames", filename);
								deleteIntent.putExtra("title", title);
								deleteIntent.putExtra("currentPath", path);
								context.sendBroadcast(deleteIntent);
								
								// The progress dialog stays open until whatever handles the delete
								// broadcast closes it.
								TipsDialog.StartProgressDialog(context, "删除", "正在删除文件，请稍等！");
							  
							}
							mPw.dismiss();
							
						}
					});
					
					downloadButton.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View arg0) {
							if(User.key==null){
								new AlertDialog.Builder(context).setTitle("警告").setMessage("请先设置密钥！").setPositiveButton("确定", new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface arg0, int arg1) {
									}
								}).show();
							}
							else {
								// A separate thread performs the database write.
								new Thread( new Runnable() {
									public void run() {
										FileDAO fd=new FileDAO(context);
										System.out.println(versionName.get(position));
										// Queues a download of the chosen version into Download
										// under the user's folder on the SD path; the transfers
										// screen started next picks it up because of the "start"
										// extra.
										fd.AddFile(versionName.get(position),FileOperation.getSDPath()+"/"+User.userName+"/Download", "下载", title, path, path);
										fd.close();
										Intent sIntent=new Intent(context,TransferredActivity.class);
										sIntent.putExtra("start", "now");
										startActivity(sIntent);
										
									}
								}).start();
							  }
					        mPw.dismiss();
						} 
					});
				}
				
				// Returning false leaves the long click unconsumed.
				return false;
			}
		});
	}
	
	Runnable runnable=new Runnable() {

		@Override
		public void run() {
			if (IsRunning==false) {
				IsRunning=true;
				try {
					ftpClient.setControlEncoding("utf-8");
					ftpClient.connect(Util.SERVER, Util.PORT);
					int reply = ftpClient.getReplyCode();
					if (!FTPReply.isPositiveCompletion(reply)) {
						ftpClient.disconnect();
						throw new IOException("connect fail: " + reply);
					}
			
					// The default title logs in as the user; any other title logs in as
					// userName_title. Both use the password with Util.VERSION appended.
					if(title.equals("我的文件")){
						ftpClient.login(User.userName, User.password + Util.VERSION);
					}
					else {
						ftpClient.login(User.userName + "_" + title, User.password + Util.VERSION);
					}
					// 230 is the FTP "logged in" reply and 200 the success reply for the SITE
					// command; any other code is reported as a failure.
					if(ftpClient.getReplyCode()==230){
						String command="SITE GETVERSIONHIST /"+path+name;
						ftpClient.sendCommand(command);
						if(ftpClient.getReplyCode()==200){
							// Reply holds the file path in <...> and tab-separated version/size lines in [...]
							String info=ftpClient.getReplyString();
							// Example reply: path in <...> is "/docs/a.txt" and a line inside
							// [...] is "3\t1024". That line yields name
							// "a.txt<VERSION_HISTORY:3>", version "3" and size "1024".
							String filePath=info.substring(info.indexOf("<") + 1,
									info.indexOf(">"));
							info=info.substring(info.indexOf("[") + 1,
									info.lastIndexOf("]"));
							final String[] temps=info.split("\n");
							// The lists that the adapter shows change on the UI thread only.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									versionName.clear();
									versions.clear();
									versionSize.clear();
									for(int i=0;i<temps.length;i++){
										System.out.println(temps[i]);
										String[] vs=temps[i].split("\t");
										// Lines without a tab, including empty ones, are skipped
										// so the three lists stay aligned.
										if(vs.length>1){
											versionName.add(filePath.substring(filePath.lastIndexOf("/") + 1)+"<VERSION_HISTORY:"+vs[0].trim()+">");
											versions.add(vs[0]);
											versionSize.add(vs[1]);
										}
									}
									versionAdapter.notifyDataSetChanged();
								}
							});
							// The message object is 1 for success and 0 for failure, read by
							// mHandler.
							mHandler.obtainMessage(1, 1).sendToTarget();
						}
						else {
							mHandler.obtainMessage(1, 0).sendToTarget();
						}
					}
					else {
						mHandler.obtainMessage(1, 0).sendToTarget();
					}
				} catch (IOException e) {
					mHandler.obtainMessage(1, 0).sendToTarget();
					e.printStackTrace();
				}
				try {
					// Reached after success and failure alike, so every run that connects also
					// disconnects.
					ftpClient.disconnect();
				} catch (IOException e) {
					e.printStackTrace();
				}
				IsRunning=false;
			}
		}
	};

	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// msg.obj holds the Integer from obtainMessage; 0 means the connection or command
			// failed.
			Integer action = (Integer) msg.obj;
			if (action == 0) {
				Toast.makeText(context, "网络连接失败！", Toast.LENGTH_SHORT).show();
			}
			versionAdapter.notifyDataSetChanged();
		}
	};
	

	RefreshBroadcastReceiver refreshBroadcastReceiver = null;
	
	private class  RefreshBroadcastReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context arg0, Intent arg1) {
			// Runs on the main thread, so clearing the lists here does not race the adapter; the
			// new fetch thread then refills them.
			versionName.clear();
			versions.clear();
			versionSize.clear();
			versionAdapter.notifyDataSetChanged();
			Thread nThread=new Thread(runnable);
			nThread.start();
			versionAdapter.notifyDataSetChanged();
		}
		
	}
	
	
	
}
