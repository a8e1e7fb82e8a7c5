/*
 * Lets the user browse local storage, tick files and folders, and queue them as uploads into a
 * chosen cloud folder. Each call to viewFiles rebuilds fileInfos, currentPath and a new
 * LocalFileSelectAdapter for the directory shown. The adapter's itemChecked flags and count are
 * read and written by the select-all and upload buttons. The back button and the hardware back key
 * share one parent-navigation rule. On upload, a worker thread walks each checked entry through
 * AddFile, writing one FileDAO record per regular file, then opens TransferredActivity and
 * finishes this activity.
 */
package com.ralvono.jmyp.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvono.etaray.jmyp.R;
import com.ralvono.jmyp.adapter.LocalFileSelectAdapter;
import com.ralvono.jmyp.dao.FileDAO;
import com.ralvono.jmyp.ftp.User;
import com.ralvono.jmyp.tools.DotFileFilter;
import com.ralvono.jmyp.tools.FileInfo;
import com.ralvono.jmyp.tools.FileOperation;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SelectLocalFileActivity extends Activity 
{
	
	private ListView listView_Local = null;
	private TextView pathview, uploadPath;
	private Button backButton, uploadPathButton, uploadButton, allCheckedButton;
	/**
	 * currentPath starts empty and is set by the first viewFiles call in onCreate; cloudPath is
	 * the upload target root, taken from the intent and replaceable through CloudPathActivity.
	 */
	private String currentPath = "", cloudPath="";
	List<FileInfo> fileInfos;
	/**
	 * Overwritten from the "title" extra in onCreate, then passed to FileOperation.isKey, the
	 * adapter and every FileDAO record.
	 */
	String title = "我的文件";
	Context context = this;
	LocalFileSelectAdapter fileSelectAdapter;
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		TipsDialog.CloseProgressDialog();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_file);
		backButton = (Button) findViewById(R.id.backbutton);
		allCheckedButton = (Button)findViewById(R.id.allchecked);
		// The tag, not the button text, drives the toggle: "zero" means the next click checks
		// everything, and "all" means the next click clears everything.
		allCheckedButton.setTag("zero");
		pathview = (TextView) findViewById(R.id.textview_filepath);
		uploadPath = (TextView)findViewById(R.id.txtcloudpath);
		uploadPathButton = (Button)findViewById(R.id.btncloudpath);
		listView_Local = (ListView) findViewById(R.id.filelist);
		uploadButton = (Button)findViewById(R.id.btnupload);
		
		// getExtras() must not be null, so the launching intent has to carry extras or this line
		// throws.
		title = getIntent().getExtras().getString("title");
		cloudPath = getIntent().getStringExtra("cloudPath");
		
		uploadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(fileSelectAdapter.count == 0){
					AlertDialog.Builder builder = new AlertDialog.Builder(SelectLocalFileActivity.this)
					.setTitle("错误").setMessage("请选择至少一个文件").setPositiveButton("确定",null);  
					builder.show();
				} else if (FileOperation.isKey(title.trim()) == false) {
					new AlertDialog.Builder(SelectLocalFileActivity.this).
						setTitle("警告").setMessage("请先设置密钥！").
						setPositiveButton("确定",new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
							}
						}).show();
				} else {
					if(fileSelectAdapter.count <= 0){
						Toast.makeText(context, "请选择文件", Toast.LENGTH_SHORT).show();
					} else {
						// The dialog is closed in onDestroy, which follows the worker thread's
						// finish() call.
						TipsDialog.StartProgressDialog(context, "提示", "正在遍历文件，请稍后");
						new Thread(new Runnable(){
							@Override
							public void run() {
								FileDAO fileDAO = new FileDAO(context);
								// Index i of itemChecked must match index i of fileInfos, because
								// both come from the same viewFiles call.
								for(int i = 0; i < fileSelectAdapter.itemChecked.size(); ++i){
									if(fileSelectAdapter.itemChecked.get(i))
										AddFile(fileDAO, new File(fileInfos.get(i).Path), currentPath, cloudPath);
								}
								// The "start" extra is set to "now", and the DAO is closed only
								// after every record has been written.
								Intent sIntent = new Intent(context, TransferredActivity.class);
								sIntent.putExtra("start", "now");
								startActivity(sIntent);
								fileDAO.close();
								((Activity) context).finish();
							}							
						}).start();
					}
				}
			}
		});
		
		uploadPathButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SelectLocalFileActivity.this, CloudPathActivity.class);
				intent.putExtra("currentPath", currentPath);
				intent.putExtra("cloudPath", cloudPath);
				intent.putExtra("title", title);
				// Request code 10 must match the check in onActivityResult.
				startActivityForResult(intent, 10);	
			}
		});
		
		backButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) {
				File f = new File(currentPath);  
  		        String parentPath = f.getParent();
  		     // 判断是不是SD的根目录的结束目录
	  		    if (parentPath == null) {
	  		    	finish();
	  		    } else if (!parentPath.equals("/mnt")
	  		    	&& !parentPath.equals("/")
	  		    	&& !parentPath.equals("/storage")
	  		    	&& !parentPath.equals("/storage/emulated")) {
	  		    	viewFiles(parentPath, false);
	  		    } // 如果是根目录，那么显示所有存储卡
	  		    else {
		  		    viewFiles("", true);
	  		    }
				
			}
		});
		
		allCheckedButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) {
				// Selecting all sets every flag and counts it, so count ends equal to the list
				// size; clearing resets count to 0.
				if(allCheckedButton.getTag().equals("zero")){
					 allCheckedButton.setTag("all");
					 allCheckedButton.setText("全不选");
					 fileSelectAdapter.count = 0;
					 for(int i=0; i <fileSelectAdapter.itemChecked.size(); ++i){
						 fileSelectAdapter.itemChecked.set(i, true);
						 fileSelectAdapter.count++;
					 }
					 fileSelectAdapter.notifyDataSetChanged();
					 
				 } else if(allCheckedButton.getTag().equals("all")){
					 allCheckedButton.setTag("zero");
					 allCheckedButton.setText("全选");
					 fileSelectAdapter.count = 0;
					 for(int i=0; i <fileSelectAdapter.itemChecked.size(); ++i){
						 fileSelectAdapter.itemChecked.set(i, false);
					 }
					 fileSelectAdapter.notifyDataSetChanged();
					 
				 }
			}
		});
		 // Starts at the storage root list, with currentPath still "".
		 viewFiles(currentPath, true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Shows cloudPath on first display, which covers the value taken from the intent extra.
		uploadPath.setText(cloudPath);
	}
	
	/**
	 * Recurses by building child paths from the name strings: with localpath "/sd/a", cp "x/" and
	 * the directory "b", it lists "/sd/a/b" with cloud path "x/b/", and a file c.txt inside is
	 * recorded as ("c.txt", "/sd/a/b", ..., "x/b/", cloudPath). A null or empty listing adds
	 * nothing.
	 */
	public void AddFile(FileDAO fd, File file, String localpath, String cp) {
		String currentLocalPath = localpath;
		String currentCloudPath = cp;
		if (file.isDirectory()) {
			currentLocalPath += "/" + file.getName();
			currentCloudPath += (file.getName() + "/");
			File f = new File(currentLocalPath);
			File[] files = f.listFiles(new DotFileFilter());
			if(files != null && files.length > 0){
				for (int i = 0; i < files.length; i++) {
					AddFile(fd, files[i], currentLocalPath, currentCloudPath);
				}
			}
				
		} else {
			fd.AddFile(file.getName(), currentLocalPath, "上传", title, currentCloudPath, cloudPath);
		}
	}
	
	public void viewFiles(String filePath, Boolean isRoot) 
	{
		 ArrayList<FileInfo> temp = new ArrayList<FileInfo>();

		// In root mode, each storage path becomes a directory entry named after its last segment,
		// and select-all is hidden.
		if(isRoot){			
			allCheckedButton.setVisibility(View.GONE);
			String[] roots = FileOperation.getAllSDPath(context);
			if(roots != null){
				for(int i = 0; i < roots.length; ++i){
					FileInfo fileInfo = new FileInfo();
					 fileInfo.Path = roots[i];
					 fileInfo.IsDirectory = true;
					 fileInfo.Name = roots[i].substring(roots[i].lastIndexOf("/") + 1);
					 temp.add(fileInfo);
				}
			} else {
				// When no storage list is available, falls back to a normal listing of the single
				// SD path.
				allCheckedButton.setVisibility(View.VISIBLE);
				isRoot = false;
				filePath = FileOperation.getSDPath();
				temp =  FileOperation.getFiles(this, filePath);
			}
		} else {
			allCheckedButton.setVisibility(View.VISIBLE);
			temp =  FileOperation.getFiles(this, filePath);
		}
		
		 // If getFiles returns null, the previous list, path and adapter stay unchanged.
		 if(temp != null){
			 fileInfos =temp;
			 currentPath = filePath;
			 pathview.setText(currentPath);
			 
			 // A new adapter is built on every navigation, so any earlier selection is dropped.
			 fileSelectAdapter = new LocalFileSelectAdapter(this, fileInfos, User.sh, title, currentPath, isRoot);
			 listView_Local.setAdapter(fileSelectAdapter);
			 listView_Local.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v,int position, long id) {
					FileInfo file = fileInfos.get(position);
					// A tapped directory is opened only while nothing is checked; otherwise this
					// listener does nothing.
					if (file.IsDirectory && fileSelectAdapter.count == 0) {
						viewFiles(file.Path, false);
					}
				}
			});
		 }
	}

	 @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		 // A cancelled result or a different request code keeps the previous cloudPath.
		 if(requestCode == 10 && resultCode == RESULT_OK) {
		cloudPath = intent.getStringExtra("cloudPath");
		uploadPath.setText(cloudPath);
		 }
	}	 
	@Override  
     public boolean onKeyDown(int keyCode, KeyEvent event) {  
         boolean result = true;  
  
         // Uses the same navigation rule as backButton, and the key is consumed because result
         // stays true.
         if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {  
                File f = new File(currentPath);  
                String parentPath = f.getParent();  
                // 判断是不是SD的根目录的结束目录  
 				if(parentPath == null){
 					finish();
 				} else if (!parentPath.equals("/mnt")   
 						&& !parentPath.equals("/")
 						&& !parentPath.equals("/storage")
 						&& !parentPath.equals("/storage/emulated")) {
                	 viewFiles(parentPath, false);  
                 } else {  
                	 viewFiles("", true);
                 }  
         } else {  
        	 result = super.onKeyDown(keyCode, event);  
         }  
  
         return result;  
     }    
}
