/*
 * Browses one remote FTP folder and lets the user select, download, delete, sort and create
 * entries in it. A shared runnable opens a new FTP connection on a worker thread and lists
 * currentPath into cloudFiles. It then posts message 1 to mHandler, whose init() rebuilds the
 * adapter and row listeners on the UI thread. Selection lives in the adapter's itemChecked list
 * and count field, which select-all, batch download and delete all read. Downloads walk folders
 * through AddFile and queue files in FileDAO; deletes and new folders go out as broadcasts, and a
 * refresh broadcast reloads the listing.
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
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvono.etaray.jmyp.R;
import com.ralvono.jmyp.adapter.MainFileAdapter;
import com.ralvono.jmyp.dao.FileDAO;
import com.ralvono.jmyp.ftp.FTP;
import com.ralvono.jmyp.ftp.User;
import com.ralvono.jmyp.tools.FileOperation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.net.ftp.FTPFile;

public class CloudFilesActivity extends Activity{
	/**
	 * Replaced as a whole by each listing; row positions here line up with the adapter's
	 * itemChecked positions, so an index from either side picks the same entry.
	 */
	List<FTPFile> cloudFiles;
	MainFileAdapter mainFileAdapter;
	private ListView listView_Cloud=null;
	private TextView titleTextView;
	private Button allCheckedButton,backButton;
	private ImageButton transferredButton,uploadImageButton,mainMoreImageButton,downloadButton;
	
	View customView;
	private PopupWindow popupwindow;
	private PopupWindow mPw;
	/**
	 * Besides the label, this value picks the FTP login: the default string logs in with the plain
	 * user name, any other value with the user name plus "_" plus this title.
	 */
	String title="我的文件";
	/**
	 * Folder relative to the login root; when not empty it ends with "/", e.g. "a/b/", so names
	 * can be appended directly and parents found by lastIndexOf("/").
	 */
	String currentPath="";
	
	ActivityRefreshBroadcastReceiver refreshBroadcastReceiver;
	/**
	 * broadRunning makes onDestroy unregister the receiver only once; runningBoolean is set while
	 * the runnable lists a folder, so row clicks and overlapping reloads are ignored.
	 */
	Boolean broadRunning=false,runningBoolean=false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 显示布局
		setContentView(R.layout.activity_cloudfiles);
		
		// 绑定Broadcast
		
		refreshBroadcastReceiver = new ActivityRefreshBroadcastReceiver();
		IntentFilter filter = new IntentFilter("com.ralvono.jmyp.cloudactivity.refresh");
		// Registered for the whole activity lifetime so that another component can request a
		// reload through this action.
		registerReceiver(refreshBroadcastReceiver,filter);
		broadRunning=true;
		
		// Requires a non-null extras bundle with a "title" entry; trimming keeps the later equals
		// check and isKey calls consistent.
		title=this.getIntent().getExtras().getString("title").trim();
		currentPath=this.getIntent().getExtras().getString("currentPath");
        
		titleTextView=(TextView)findViewById(R.id.title);
		// The header shows the folder path, not the title.
		titleTextView.setText(currentPath);
		
		backButton=(Button)findViewById(R.id.backbutton);
		
		allCheckedButton=(Button)findViewById(R.id.allchecked);
		
		LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated once and reused by every popup that initmPopupWindowView builds.
		customView = mInflater.inflate(R.layout.popupwindow_menu, null);
	    
		transferredButton=(ImageButton)findViewById(R.id.main_load);
	    uploadImageButton=(ImageButton)findViewById(R.id.main_upload);
	    mainMoreImageButton=(ImageButton)findViewById(R.id.main_more);
	    downloadButton=(ImageButton)findViewById(R.id.main_download);
	    
	    transferredButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context,TransferredActivity.class);
				// The download paths below open the same screen with "now" instead.
				intent.putExtra("start", "after");
				startActivity(intent);
			}
		});
	    
	    uploadImageButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) {
				Intent intent1 = new Intent(context,SelectLocalFileActivity.class);
				// Hands over the account title and current folder so the chosen local files go
				// into this folder.
				intent1.putExtra("title", title);
				intent1.putExtra("cloudPath", currentPath);
				startActivity(intent1);
			}
		});
	    
	    mainMoreImageButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) {
				//判断是否已经打开
				if (popupwindow != null && popupwindow.isShowing()) {
				    popupwindow.dismiss();
				    popupwindow = null;
				} else {
				    initmPopupWindowView();
				    popupwindow.showAsDropDown(v, 0, 5);
				}
			}
		});
	    
	    downloadButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0) {
				// Both download paths and both delete paths stop here with a warning until a key
				// exists for this title.
				if(!FileOperation.isKey(title.trim()))
				{
					new AlertDialog.Builder(CloudFilesActivity.this)
		            .setTitle("警告")
		            .setMessage("请先设置密钥！")
		            .setPositiveButton("确定",
		                    new DialogInterface.OnClickListener() {
		                        public void onClick(DialogInterface dialog,
		                                int which) {
		                            // 确定按钮响应事件
		                        }
		                    }).show();
				}
				else{					
						// count holds how many rows are checked, so zero means nothing to
						// download.
						if(mainFileAdapter.count>0)
						{
							// Shown on the UI thread before the worker starts; the IOException
							// paths close it.
							TipsDialog.StartProgressDialog(CloudFilesActivity.this, "提示", "正在发送请求，请稍后");
							//后去勾选的文件的url
							new Thread(new Runnable()
							{
								@Override
								public void run() {
									// Same connection handling as the runnable: the shared ftp
									// field is closed and replaced, so a listing and a download
									// cannot hold separate connections.
									if (ftp!=null) {
										try {
											ftp.closeConnect();
										} catch (IOException e) {
											TipsDialog.CloseProgressDialog();
											e.printStackTrace();
										}
									}
									
									if (title.equals("我的文件")) {
										ftp = new FTP(User.userName, User.password, title, CloudFilesActivity.this);
									}else {
										ftp = new FTP(User.userName+"_"+title, User.password, title, CloudFilesActivity.this);
									}
									try {
										ftp.openConnect();
										
										FileDAO fileDAO=new FileDAO(context);
										// Each checked index maps to the same index in cloudFiles;
										// the flag is cleared once that entry is queued, so the
										// selection is empty afterwards.
										for(int i=0;i<mainFileAdapter.itemChecked.size();i++)
										{
											if(mainFileAdapter.itemChecked.get(i))
											{
												AddFile(ftp,fileDAO,cloudFiles.get(i),currentPath);
												//需要恢复状态，下次再取
												mainFileAdapter.itemChecked.set(i,false);
											}
										}
										// Resetting count with the flags keeps the two consistent;
										// message 3 then redraws the checkboxes on the UI thread.
										mainFileAdapter.count=0;
										mHandler.obtainMessage(3,"刷新listview").sendToTarget();
										Intent sIntent = new Intent(context,TransferredActivity.class);
										sIntent.putExtra("start", "now");
										startActivity(sIntent);
										// Closed only after every selected entry, including nested
										// files, has been queued.
										fileDAO.close();
									} catch (IOException e) {
										e.printStackTrace();
										TipsDialog.CloseProgressDialog();
									}
								}
							}).start();
						}
						else{
							Toast.makeText(context,"请选择文件", Toast.LENGTH_SHORT).show();
						}
					}
				}
			});
	    
	    backButton.setOnClickListener(new OnClickListener()
		   {
			@Override
			public void onClick(View v) {
				//如果还可以继续回退
				if(currentPath.contains("/"))
				{				
					currentPath=currentPath.substring(0,currentPath.lastIndexOf("/"));
					Log.i("FloderPath.lastIndexOf('/')",currentPath);
					if(currentPath.contains("/"))
					{				
						currentPath=currentPath.substring(0,currentPath.lastIndexOf("/")+1);
						Log.i("FloderPath.lastIndexOf('/')+1",currentPath);
						titleTextView.setText(currentPath);
							
						/* 创建文件目录线程 */
						Thread mThread = new Thread(runnable);
						mThread.start();
					}
					//难道自己是根目录吗？
					else{
						currentPath="";
						finish();
					}
				}
				//还能回退吗？
				else{
					finish();
				}
				
			}
		   });
	    
	   // Shared by the header button and the menu item so both labels and the adapter flags stay
	   // in step.
	   isAllCheckedBoolean=false;
	   allCheckedButton.setOnClickListener(new OnClickListener()
       {
		@Override
		public void onClick(View arg0) {
			if(!isAllCheckedBoolean)
			{
				// Checking all sets count to the list size, e.g. 5 rows give count 5.
				isAllCheckedBoolean=true;
				allCheckedButton.setText("全不选");
				mainFileAdapter.count=0;
				for(int i=0;i<mainFileAdapter.itemChecked.size();i++)
				{
					mainFileAdapter.itemChecked.set(i,true);
					mainFileAdapter.count++;
				}
				mainFileAdapter.notifyDataSetChanged();
			}
			else{
				isAllCheckedBoolean=false;
				allCheckedButton.setText("全选");
				// Unchecking all resets count to zero with the flags.
				mainFileAdapter.count=0;
				for(int i=0;i<mainFileAdapter.itemChecked.size();i++)
				{
					mainFileAdapter.itemChecked.set(i,false);
				}
				mainFileAdapter.notifyDataSetChanged();
			}
		}
       });
		// Loads the first listing; init() runs only after it succeeds, so the list and adapter do
		// not exist before then.
		mThread = new Thread(runnable);
		mThread.start();
	}

    /**
     * Queues one entry for download; path must end with "/". A folder is listed at path+name+"/"
     * and each child recursed, e.g. folder "p" under "a/" lists "a/p/". A file is stored with
     * "/"+path and, since the local name is out of scope there, "/" plus the activity's
     * currentPath. A null listing or IOException queues nothing for that folder.
     */
    public void AddFile(FTP ftp,FileDAO fd,FTPFile file,String path){  
    	   if (file.isDirectory()) {//需要遍历的文件夹
    		   String currentPath=path+file.getName()+"/";
    		    try {
    		    	List<FTPFile> flist=ftp.listFiles(currentPath);
    		    	if(flist!=null){
		    			//遍历下面的文件
		    			for (int i = 0; i < flist.size(); i++)
						{
							AddFile(ftp, fd,flist.get(i),currentPath);		
						}
		    			return;
    				}
				} catch (IOException e) {
					// Message 2 makes the handler show a network toast; the progress dialog is
					// closed here because the caller may still go on.
					mHandler.obtainMessage(2,"网络有问题").sendToTarget();
					TipsDialog.CloseProgressDialog();
					e.printStackTrace();
				}
    	   }
    	   else{
    		   //加入数据库
				fd.AddFile(file.getName(), FileOperation.getSDPath()+"/"+User.userName+"/Download", "下载", title,"/"+path,"/"+currentPath);
    	   }
    }
   
   @Override
	public void onStop() {
		// Keeps a progress dialog from outliving the visible screen.
		TipsDialog.CloseProgressDialog();
		super.onStop();
	}
   
    /**
     * Called by mHandler after every successful listing, so the adapter and both row listeners are
     * rebuilt for each new cloudFiles.
     */
    public void init(){

	   // 得到ListView对象
	   listView_Cloud = (ListView) findViewById(R.id.cloudFile_listview);
	   //显示信息
	   mainFileAdapter=new MainFileAdapter(this,cloudFiles,User.sh,title,currentPath);
	   //为ListView设置Adapter来绑定数据
	   
	   listView_Cloud.setAdapter(mainFileAdapter);
	   listView_Cloud.setOnItemClickListener(new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
			// Ignored while a listing runs, since cloudFiles may be replaced at any moment.
			if(!runningBoolean)
			{
				FTPFile file=cloudFiles.get(position);
				//如果没有文件或文件夹被选中 并且 选中的是目录
				if(mainFileAdapter.count==0&&file.isDirectory())
				{
					currentPath+=file.getName()+"/";
					titleTextView.setText(currentPath);
						/* 创建文件目录线程 */
					mThread = new Thread(runnable);
					mThread.start();
				}
			}
		}
		   
	   });
	   listView_Cloud.setOnItemLongClickListener(new OnItemLongClickListener(){

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, final View view,final int position, long id) {
			// A long press while this popup is open only closes it.
			if (mPw != null && mPw.isShowing()) {
				mPw.dismiss();
				mPw = null;
			} else {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View prView = inflater.inflate(R.layout.popupwindow_download_button, null);
				prView.getBackground().setAlpha(100);
				//创建PopupWindow对象，指定宽度和高度
				mPw = new PopupWindow(prView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				//设置背景图片，  
				mPw.setBackgroundDrawable(new BitmapDrawable());  
				//设置可以获取焦点  
				mPw.setFocusable(true);
				
				int[] location = new int[2];
				// Trace: with location[1] 1600 and a 120-pixel row, a value under 400 for User.sh
				// minus 1600 places the popup at y 1600-120-4 = 1476, above the row.
				view.getLocationOnScreen(location); //获取在整个屏幕内的绝对坐标，注意这个值是要从屏幕顶端算起，也就是包括了通知栏的高度
				
				if (User.sh-location[1] < 400) {
					mPw.showAtLocation(view, Gravity.NO_GRAVITY, location[0], location[1] - view.getHeight() - 4);//靠近屏幕底部时显示在当前view的上方
				}else {
					mPw.showAsDropDown(view);
				}
				//设置可以点击外边可取消  
				mPw.setOutsideTouchable(true);  
				TextView deleteButton = (TextView) prView.findViewById(R.id.main_fileitem_delete);
				TextView downloadButton = (TextView) prView.findViewById(R.id.main_fileitem_download);
				TextView versionButton = (TextView) prView.findViewById(R.id.main_fileitem_version);
				// Only files have version history, so the entry is hidden for folders.
				if (cloudFiles.get(position).isDirectory()) {//如果是文件夹
					versionButton.setVisibility(View.GONE);
				}else {
					versionButton.setVisibility(View.VISIBLE);
				}
				deleteButton.setOnClickListener(new OnClickListener()
		   	  	{
		   	  	@Override
				public void onClick(View v) {
		   	  			Log.d("删除", "开始删除");
		   	  			
		   	  			if(!FileOperation.isKey(title.trim()))
						{
							new AlertDialog.Builder(context)
				            .setTitle("警告")
				            .setMessage("请先设置密钥！")
				            .setPositiveButton("确定",
				                    new DialogInterface.OnClickListener() {
				                        public void onClick(DialogInterface dialog,
				                                int which) {
				                            // 确定按钮响应事件
				                        }
				                    }).show();
						}
		   	  			else{
			   	  			ArrayList<String> fileName = new ArrayList<>();
			   	  			// A one-name list, so the receiver can handle single and batch deletes
			   	  			// through the same "filenames" extra.
			   	  			fileName.add(cloudFiles.get(position).getName());
			   	  			
			   	  			Intent intent = new Intent ("com.ralvono.jmyp.service.delete");
			   	  			intent.putStringArrayListExtra("filenames", fileName);
			   	  			intent.putExtra("title", title);
			   	  			intent.putExtra("currentPath", currentPath);		   	  			
			   	  			context.sendBroadcast(intent);
			   	  			
							TipsDialog.StartProgressDialog(context, "删除", "正在删除文件，请稍等！");
		   	  			}
		   	  			
						// Dismissed whether or not the key check passed.
						mPw.dismiss();
					}
		   	  	});
				downloadButton.setOnClickListener(new OnClickListener()
		   		{
					@Override
					public void onClick(View v) {
						if(!FileOperation.isKey(title.trim()))
						{
							new AlertDialog.Builder(context)
				            .setTitle("警告")
				            .setMessage("请先设置密钥！")
				            .setPositiveButton("确定",
				                    new DialogInterface.OnClickListener() {
				                        public void onClick(DialogInterface dialog,
				                                int which) {
				                            // 确定按钮响应事件
				                        }
				                    }).show();
						}
						else{
							// Single-row download: position is captured final, and the shared
							// connection is replaced the same way as in the batch download, but no
							// progress dialog is shown here.
							new Thread(new Runnable()
							{
								@Override
								public void run() {
									if (ftp!=null) {
										try {
											ftp.closeConnect();
										} catch (IOException e) {
											
											e.printStackTrace();
										}
									}
									if (title.equals("我的文件")) {
										ftp = new FTP(User.userName, User.password, title, context);
									}else {
										ftp = new FTP(User.userName+"_"+title, User.password, title, context);
									}
									try {
										ftp.openConnect();
										
										FileDAO fileDAO=new FileDAO(context);
										AddFile(ftp,fileDAO,cloudFiles.get(position),currentPath);
										Intent sIntent = new Intent(context,TransferredActivity.class);
										sIntent.putExtra("start", "now");
										startActivity(sIntent);
										fileDAO.close();
									} catch (IOException e) {
										mHandler.obtainMessage(2,"网络有问题").sendToTarget();
										// Message 2 makes the handler show a network failure
										// toast.
										e.printStackTrace();
									}
								}
							}).start();
						}
						mPw.dismiss();
					}
		   		});
				versionButton.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View arg0) {
						// The button is hidden for folders, so the toast branch is reached only if
						// it is shown anyway.
						if (!cloudFiles.get(position).isDirectory()) {
							Intent intent = new Intent(context, VersionHistoryActivity.class);
							intent.putExtra("name", cloudFiles.get(position).getName());
							intent.putExtra("path", currentPath);
							intent.putExtra("title", title);
							startActivity(intent);
						}else {
							Toast.makeText(context, "文件夹没有历史版本!",Toast.LENGTH_SHORT).show();
						}
						mPw.dismiss();
					}
					
				});
			}
		// Returning true consumes the long click, so the row's item click does not follow.
		return true;
		}
		   
	   });
  }	
	
  /**
   * Builds a new PopupWindow around the shared customView on each open and re-attaches all menu
   * listeners, so each handler sees the current fields.
   */
  public void initmPopupWindowView() {	
	   customView.getBackground().setAlpha(100);
	   popupwindow = new PopupWindow(customView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	   
	   //popupwindow自带背景会捕获点击事件
	   popupwindow.setOutsideTouchable(true);
	   popupwindow.update();
	   
	   popupwindow.setFocusable(true);
	   customView.setFocusable(true);
	   customView.setFocusableInTouchMode(true);
	   // Any touch on the menu content closes it; returning false still lets child views receive
	   // the touch.
	   customView.setOnTouchListener(new OnTouchListener() {
	    @Override
	    public boolean onTouch(View v, MotionEvent event) {
	     if (popupwindow != null && popupwindow.isShowing()) {
	      popupwindow.dismiss();
	      popupwindow = null;
	     }
	     return false;
	    }
	   });
	   customView.setOnKeyListener(new OnKeyListener() {
	    @Override
	    public boolean onKey(View v, int keyCode, KeyEvent event) {
	     if (keyCode == KeyEvent.KEYCODE_BACK) {
	      // Back closes the menu and consumes the key, so the activity's onKeyDown does not also
	      // go up a folder.
	      popupwindow.dismiss();
	      popupwindow = null;
	      return true;
	     }
	     return false;
	    }
	   });
	   
	   TextView sortByNameTextView= (TextView) customView.findViewById(R.id.sort_name);
	   Button sortByTimeButton= (Button) customView.findViewById(R.id.sort_time);
	   Button sortBySizeButton= (Button) customView.findViewById(R.id.sort_size);
	   TextView refreshButton = (TextView) customView.findViewById(R.id.refresh);
	   Button newFoldButton = (Button)customView.findViewById(R.id.newfold);
	   TextView deleteButton = (TextView)customView.findViewById(R.id.delete);
	   TextView allChecked = (TextView) customView.findViewById(R.id.allchecked);
	   // The label reflects the current select-all state when the menu opens.
	   if(isAllCheckedBoolean){
		   allChecked.setText("全不选");
	   }else{
		   allChecked.setText("全选");
	   }
	   allChecked.setOnClickListener(new OnClickListener()
       {
		@Override
		public void onClick(View arg0) {
			if(!isAllCheckedBoolean)
			{
				// Same toggle as the header button, also updating that button's label so both
				// controls agree.
				isAllCheckedBoolean=true;
				((TextView)arg0).setText("全不选");
				allCheckedButton.setText("全不选");
				mainFileAdapter.count=0;
				for(int i=0;i<mainFileAdapter.itemChecked.size();i++)
				{
					mainFileAdapter.itemChecked.set(i,true);
					mainFileAdapter.count++;
				}
				mainFileAdapter.notifyDataSetChanged();
			}
			else{
				isAllCheckedBoolean=false;
				((TextView)arg0).setText("全选");
				allCheckedButton.setText("全选");
				mainFileAdapter.count=0;
				for(int i=0;i<mainFileAdapter.itemChecked.size();i++)
				{
					mainFileAdapter.itemChecked.set(i,false);
				}
				mainFileAdapter.notifyDataSetChanged();
			}
			
		}
       });
	   /////////删除////////////////
	   deleteButton.setOnClickListener(new OnClickListener()
   	  	{
   	  	@Override
		public void onClick(View arg0) {
   	  			
   	  			if(!FileOperation.isKey(title.trim()))
				{
					new AlertDialog.Builder(context)
		            .setTitle("警告")
		            .setMessage("请先设置密钥！")
		            .setPositiveButton("确定",
		                    new DialogInterface.OnClickListener() {
		                        public void onClick(DialogInterface dialog,
		                                int which) {
		                            // 确定按钮响应事件
		                        }
		                    }).show();
				}
				else{
		   	  			// Only names are sent; the receiver gets the folder from currentPath and
		   	  			// the account from title.
		   	  			ArrayList<String> dfiles = new ArrayList<>();
						// The toast shows when no row is checked.
						if(mainFileAdapter.count>0)
						{
							for(int i=0;i<mainFileAdapter.itemChecked.size();i++)
							{
								if(mainFileAdapter.itemChecked.get(i))
								{
									// Same index mapping from itemChecked to cloudFiles as the
									// batch download.
									dfiles.add(cloudFiles.get(i).getName());
					    	  			
								}
							}
							Intent intent = new Intent ("com.ralvono.jmyp.service.delete");
				  			intent.putStringArrayListExtra("filenames", dfiles);
					    	intent.putExtra("title", title);
					    	intent.putExtra("currentPath", currentPath);
							context.sendBroadcast(intent);
							
							TipsDialog.StartProgressDialog(context, "删除", "正在删除文件，请稍等！");
						}
						else{
							Toast.makeText(context, "请选择文件", Toast.LENGTH_SHORT).show();
						}   	  			
					}	
				// The menu is closed whichever branch ran.
				if (popupwindow!=null&&popupwindow.isShowing())
	  			{
					popupwindow.dismiss();
					popupwindow=null;
				}
			}
   	  	});
	   ///////////新文件夹/////////////////
	   newFoldButton.setOnClickListener(new View.OnClickListener(){
	    @Override
	    public void onClick(View v) {
	     	// 通过它来加载生成View（Dialog对应的View）
	     	final View myRenameView = LayoutInflater.from(CloudFilesActivity.this).inflate(R.layout.rename_view, null);
	       	final EditText et = (EditText) myRenameView.findViewById(R.id.rename);
	       	
	       	et.setText("新建文件夹");
	       	// Puts the cursor after the default name so the user can edit it at once.
	       	et.setSelection(et.getText().length());
	       	
	       	new AlertDialog.Builder(CloudFilesActivity.this)
	       		.setTitle("新建文件夹")
		       	.setView(myRenameView)
		    	.setPositiveButton("新建文件夹",new DialogInterface.OnClickListener() {
		        	@Override
		        	public void onClick(DialogInterface dialoginterface,int i) {
		         	// 添加的事件处理具体过程
   	  				Intent intent = new Intent ("com.ralvono.jmyp.service.newfolder");
   	  				intent.putExtra("foldername", et.getText().toString());
   	  				intent.putExtra("currentPath", currentPath);
   	  				intent.putExtra("title", title);
   	  				sendBroadcast(intent);
		        	}
		    })
		    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialoginterface, int i) {
		        	// 取消事件处理过程，隐藏对话框
		        }
		    })
		    .show();
	       	// Closing the menu here does not affect the dialog, which is already shown on its own
	       	// window.
	       	if (popupwindow!=null&&popupwindow.isShowing())
  			{
				popupwindow.dismiss();
				popupwindow=null;
			}
		  }
	   });
	   /////////刷新/////////
	   refreshButton.setOnClickListener(new OnClickListener()
	   {
		
		   @Override
		   public void onClick(View arg0) {
			// The reload only starts inside this check, which a click from the showing menu
			// normally passes.
			if (popupwindow!=null&&popupwindow.isShowing())
   			{
				popupwindow.dismiss();
				popupwindow=null;
				mThread = new Thread(runnable);
				mThread.start();
			}
		}
	   });
	   
	   
	   sortByNameTextView.setOnClickListener(new OnClickListener()
	   {
		@Override
		public void onClick(View v) {
			// Sorts cloudFiles in place, which the adapter was built on; a failing notify, such as
			// before the first listing created the adapter, shows the empty-folder toast instead.
			if (popupwindow!=null&&popupwindow.isShowing())
	  			{
					popupwindow.dismiss();
					popupwindow=null;
					Log.d("排序", "按名称");
					orderByName();
					try{
						mainFileAdapter.notifyDataSetChanged();
					}
					catch(Exception e)
					{
						Toast.makeText(CloudFilesActivity.this, "目录为空！", Toast.LENGTH_SHORT).show();
						return;
					}
					Toast.makeText(CloudFilesActivity.this, "已按名称排序", Toast.LENGTH_SHORT).show();
				}
			}
		});
	   
	   sortBySizeButton.setOnClickListener(new OnClickListener()
	   {
		@Override
		public void onClick(View v) {
			if (popupwindow!=null&&popupwindow.isShowing())
	  			{
					popupwindow.dismiss();
					popupwindow=null;
					Log.d("排序", "按大小");
					orderByLength();
					try{
						mainFileAdapter.notifyDataSetChanged();
					}
					catch(Exception e)
					{
						Toast.makeText(CloudFilesActivity.this, "目录为空！", Toast.LENGTH_SHORT).show();
						return;
					}
					Toast.makeText(CloudFilesActivity.this, "已按大小排序", Toast.LENGTH_SHORT).show();
				}
			}
		});	   
	   sortByTimeButton.setOnClickListener(new OnClickListener()
	   {
		@Override
		public void onClick(View v) {
			if (popupwindow!=null&&popupwindow.isShowing())
	  			{
					popupwindow.dismiss();
					popupwindow=null;
					// Only the time sort records its choice in User.SORT; the other two sorts
					// leave it unchanged.
					User.SORT="time";
					Log.d("排序", "按时间");
					orderByDate();
					try{
						mainFileAdapter.notifyDataSetChanged();
					}
					catch(Exception e)
					{
						Toast.makeText(CloudFilesActivity.this, "目录为空！", Toast.LENGTH_SHORT).show();
						return;
					}
					Toast.makeText(CloudFilesActivity.this, "已按时间排序", Toast.LENGTH_SHORT).show();
				}
			}
		});
  }
  
  /**
   * 按文件大小排序
   */
    private void orderByLength()
    {
    	try {
    		// Lists of zero or one entry are left as they are.
    		if(cloudFiles!=null&&cloudFiles.size()>1)
    		{
        	// Ascending by size; equal sizes compare as 0.
        	Collections.sort(cloudFiles, new Comparator<FTPFile>(){
        		@Override
        	    public int compare(FTPFile f1, FTPFile f2) {
        	        long diff = f1.getSize() - f2.getSize();
        	        if(diff > 0)
        	            return 1;
        	        else if(diff == 0)
        	            return 0;
        	        else
        	            return -1;
        	    }
        	    @Override
        	    public boolean equals(Object obj){
        	        return true;
        	    }
        	});
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
    /**
     * 按文件名称排序
     */
    private void orderByName()
    {
    	try {
    		if(cloudFiles!=null&&cloudFiles.size()>1)
    		{
    		Collections.sort(cloudFiles, new Comparator<FTPFile>(){
    			@Override
    			public int compare(FTPFile o1, FTPFile o2) {
    				// Folders come before files, then names by String.compareTo, which is
    				// case-sensitive, e.g. "B" sorts before "a".
    				if (o1.isDirectory()&&o2.isFile())
    					return -1;
    				if (o1.isFile()&&o2.isDirectory())
    					return 1;
    				return o1.getName().compareTo(o2.getName());
    			}
    			});
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
    		
    	}

    }
    
    /**
     * 按文件最后修改时间
     */
    private void orderByDate()
    {
    	try {
    		if(cloudFiles!=null&&cloudFiles.size()>1)
    		{
    		// Ascending by the listing's timestamp in milliseconds, oldest first.
    		Collections.sort(cloudFiles, new Comparator<FTPFile>(){
        		@Override
        	    public int compare(FTPFile f1, FTPFile f2) {
        				Calendar c1=f1.getTimestamp();
        				Calendar c2=f2.getTimestamp();
        				
        	        Long diff = c1.getTimeInMillis() - c2.getTimeInMillis();
        	        
        	        if(diff > 0)
        	            return 1;
        	        else if(diff == 0)
        	            return 0;
        	        else
        	            return -1;
        	    }
        	    @Override
        	    public boolean equals(Object obj){
        	        return true;
        	    }
        	});
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
  /**
   * Reload trigger for this activity: the listing is fetched in the background, and the immediate
   * notify redraws the current adapter before the handler's init swaps in the new one.
   */
  private class ActivityRefreshBroadcastReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context arg0, Intent intent) {
		Log.d("云端文件列表", "测试");
		Thread nThread = new Thread (runnable);
		nThread.start();
		mainFileAdapter.notifyDataSetChanged();
	}
	  
  }
  
  @Override
  protected void onDestroy() {
	  super.onDestroy();
	  // Guards against unregistering twice, which registerReceiver/unregisterReceiver pairing
	  // requires.
	  if(broadRunning)
		{
			broadRunning=false;
			unregisterReceiver(refreshBroadcastReceiver);
		}
  }
  
  private Thread mThread;
  private FTP ftp;
  /**
   * Shared reload task for startup, navigation, refresh and the receiver. A running load makes
   * later runs exit at once. Otherwise the old connection is closed, a new one is built with the
   * same login choice as the downloads, and the folder is listed. The flag is cleared on both
   * outcomes.
   */
  Runnable runnable = new Runnable() {
      @Override
      public void run() {
    	  if (!runningBoolean) {
    		  	runningBoolean=true;
				if (ftp!=null) {
					try {
						ftp.closeConnect();
					} catch (IOException e) {
						TipsDialog.CloseProgressDialog();
						e.printStackTrace();
					}
				}
				
				if (title.equals("我的文件")) {
					ftp = new FTP(User.userName, User.password, title, CloudFilesActivity.this);
				}else {
					ftp = new FTP(User.userName+"_"+title, User.password, title, CloudFilesActivity.this);
				}
				try {
					ftp.openConnect();
					cloudFiles = new ArrayList<FTPFile>();
					cloudFiles=ftp.listFiles(currentPath);
					// init() must run on the UI thread, so the result is handed to mHandler
					// instead of touching views here.
					mHandler.obtainMessage(1,"加载文件列表").sendToTarget();
				} catch (IOException e) {
					mHandler.obtainMessage(2,"网络有问题").sendToTarget();
					TipsDialog.CloseProgressDialog();
					e.printStackTrace();
				}
				runningBoolean=false;
		}
	  }
  };

  /**
   * Created with the activity, so it runs on the UI thread. what 1 with the load text calls
   * init(), what 3 only redraws the adapter, and any other value, such as the 2 posted on
   * IOException, shows a network toast.
   */
  @SuppressLint("HandlerLeak") private Handler mHandler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
    	  	if (msg.what == 1) {
		  		if(msg.obj.equals("加载文件列表"))
		  		  	init();
		     }else if(msg.what==3){
		  	   mainFileAdapter.notifyDataSetChanged();
		    }
		    else {
		  	   Toast.makeText(context, "网络连接失败！", Toast.LENGTH_SHORT).show();
		    } 
	   }
   };
   
   //activity的上下文
   Context context=this;
   
   Boolean isAllCheckedBoolean=false;
   /**
    * Mirrors the back button's folder trace and always consumes the back key; other keys go to the
    * default handling.
    */
   @Override
	    public boolean onKeyDown(int keyCode, KeyEvent event) {
	        boolean handled = false;
	        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
	        	//如果无法回退就finish
	        	//如果能回退
	        	if(currentPath.contains("/"))
	        	{				
					currentPath=currentPath.substring(0,currentPath.lastIndexOf("/"));
					Log.i("FloderPath.lastIndexOf('/')",currentPath);
					if(currentPath.contains("/"))
					{				
						currentPath=currentPath.substring(0,currentPath.lastIndexOf("/")+1);
						Log.i("FloderPath.lastIndexOf('/')+1",currentPath);
						titleTextView.setText(currentPath);
		            	
							/* 创建文件目录线程 */
						Thread mThread = new Thread(runnable);
						mThread.start();
					}
					//难道自己是根目录吗？
					else{
						currentPath="";
						finish();
					}
				}
				//还能回退吗？
				else{
					finish();
				}
				handled = true;
	        } else {
	            handled = super.onKeyDown(keyCode, event);
	        }
	        return handled;
	    }
  
}
