/*
 * Browses device storage one directory at a time, starting from a list of storage roots. viewFiles
 * builds the entries either from FileOperation.getAllSDPath (roots) or FileOperation.getFiles (one
 * directory), installs a new ImportKeyAdapter and records the directory in currentPath. Tapping a
 * directory calls viewFiles again, while tapping a file does nothing in this listener. The back
 * button and the hardware back key walk upward the same way.
 */
package com.ralvono.jmyp.view;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.ralvono.etaray.jmyp.R;
import com.ralvono.jmyp.adapter.ImportKeyAdapter;
import com.ralvono.jmyp.ftp.User;
import com.ralvono.jmyp.tools.FileInfo;
import com.ralvono.jmyp.tools.FileOperation;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 导入密钥
 *
 */
public class ImportKeyActivity extends Activity {
	
	private String rootPath;
	private ListView listView_Local=null;
	private String currentPath = "";
	private Button backButton;
	private Context context = this;
	List<FileInfo> fileInfos;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_importkey);
        backButton=(Button)findViewById(R.id.backbutton);
        backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {   
				File file = new File(currentPath);
				String parent = file.getParent();
				// On the roots list currentPath is "", whose File has no parent, so back from
				// there closes the screen.
				if(parent == null){ //已经是sd卡根目录
					ImportKeyActivity.this.finish();
				}else{
					// For example "/mnt/sdcard" has parent "/mnt", so the roots list returns,
					// while "/mnt/sdcard/Key" goes back to "/mnt/sdcard".
					if (parent.equals("/mnt") || parent.equals("/") || parent.equals("/storage")) {
						viewFiles("", true);
					} else {
					   viewFiles(parent, false); 
					}
				}
			}
		});
        rootPath=FileOperation.getSDPath();//用户主目录为SD卡根目录
        if(rootPath==null){
           currentPath="null";//找不到SD卡
        }else{
        	currentPath=rootPath;
        }
        listView_Local=(ListView)findViewById(R.id.filelist);
        // The root branch always produces a list, so this call leaves currentPath as "".
        viewFiles("", true); //the first screen lists the storage roots
	}

   public void viewFiles(String filePath, Boolean isRoot){
	   ArrayList<FileInfo> temp;
	   if(isRoot){
		   String[] rootString = FileOperation.getAllSDPath(context);  //获取sd卡路径
		   temp = new ArrayList<FileInfo>();
		   if(rootString != null){
			   for(int i = 0; i < rootString.length ; i++){
				   FileInfo fileInfo = new FileInfo();
				   fileInfo.Path = rootString[i];
				   fileInfo.IsDirectory = true;
				   // The shown name is the last path segment, e.g. "/storage/sdcard1" is listed as
				   // "sdcard1".
				   fileInfo.Name = rootString[i].substring(rootString[i].lastIndexOf("/")+1);
				   temp.add(fileInfo);
			   }
		   }
		}else{
		    temp=FileOperation.getFiles(this, filePath);//所有的文件内容由FileInfo类的对象包装
		}
	    
	    // If getFiles returns null, the list, listener and currentPath keep their old values, so
	    // the screen stays on the previous directory.
	    if(temp != null){
	    	 fileInfos=temp;
	 	     currentPath=filePath;//保存当前路径
			 ImportKeyAdapter importKeyAdapter=new ImportKeyAdapter(ImportKeyActivity.this, fileInfos, User.sh, isRoot);
			 listView_Local.setAdapter(importKeyAdapter);
			 
			  listView_Local.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					// Reads the fileInfos field at tap time, so it indexes the list set by the
					// latest successful viewFiles call.
					public void onItemClick(AdapterView<?> parent, View v, int position,long id) {
						FileInfo file=fileInfos.get(position);
						if(file.IsDirectory){//如果是目录,列出所有子文件
							viewFiles(file.Path, false);
						}
					}
				});
	    }
	}
    
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Back is consumed here by returning true and is handled like the on-screen back button;
    	// other keys get the default handling.
    	boolean result = true;
    	if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
	    		File file = new File(currentPath);
				String parent = file.getParent();
				if(parent == null){ //已经是sd卡根目录
					ImportKeyActivity.this.finish();
				}else{
					if (parent.equals("/mnt") || parent.equals("/") || parent.equals("/storage")) {
						viewFiles("", true);
					} else {
					   viewFiles(parent, false); 
					}
				}
		}else{
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
}
