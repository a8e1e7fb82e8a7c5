/*
 * Lets the user choose where a local file or folder is uploaded: "我的文件" and each comma-separated
 * name in User.groups is listed, and picking one opens CloudPathActivity to choose a cloud folder.
 * On a RESULT_OK the file, or each file under the folder, is added to FileDAO as a "上传" row tagged
 * with the chosen space, and the transfer list is opened with start "now".
 */
package com.ralvono.jmyp.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvono.etaray.jmyp.R;
import com.ralvono.jmyp.adapter.GroupListAdapter;
import com.ralvono.jmyp.dao.FileDAO;
import com.ralvono.jmyp.ftp.User;
import com.ralvono.jmyp.tools.DotFileFilter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class UploadAimActivity extends Activity {
	private Button backButton;
	private ListView listView_Tab_Group = null;
	List<String> groupsList;
	TextView titleTextView;
	String localPath;
	/**
	 * Set on item click and read by AddFile, so it holds the last picked space when the result
	 * returns.
	 */
	String title;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_group);
		// The intent must carry a "path" extra.
		localPath=this.getIntent().getExtras().getString("path");
		backButton = (Button) this.findViewById(R.id.backbutton);
		titleTextView = (TextView) this.findViewById(R.id.textview_filepath);
		titleTextView.setText("选择空间");
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				UploadAimActivity.this.finish();
			}
		});
		
		this.groupsList=new ArrayList<String>();
		this.groupsList.add("我的文件");
		// User.groups must be non-null; an empty string lists only "我的文件".
		if(!User.groups.equals("")){
			String[] groups=User.groups.split(",");
			for(int i=0;i<groups.length;i++){
				this.groupsList.add(groups[i]);
			}
		}
		listView_Tab_Group = (ListView) this.findViewById(R.id.groupFile_listview);
		GroupListAdapter groupAdapter = new GroupListAdapter(this, this.groupsList, User.sh);
		this.listView_Tab_Group.setAdapter(groupAdapter);
		this.listView_Tab_Group.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent=new Intent(UploadAimActivity.this,CloudPathActivity.class);
				intent.putExtra("currentPath", UploadAimActivity.this.localPath);
				intent.putExtra("cloudPath", "");
				title = UploadAimActivity.this.groupsList.get(position);
				intent.putExtra("title", title);
				// Request code 10 is matched in onActivityResult.
				UploadAimActivity.this.startActivityForResult(intent, 10);
			}
		});
	}

	/**
	 * Queues the upload into the folder picked in CloudPathActivity and opens the transfer list.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 10 && resultCode == RESULT_OK) {
			File file = new File(localPath);
			String cloudPath = data.getStringExtra("cloudPath");
			FileDAO fileDAO = new FileDAO(this);
			// Both cloud path arguments start as the chosen folder, and the local path is the
			// parent directory of the picked file.
			AddFile(fileDAO, file, file.getParent(), cloudPath, cloudPath);
			fileDAO.close();
			Intent intent = new Intent(this, TransferredActivity.class);
			intent.putExtra("start", "now");
			startActivity(intent);
			finish();
		}
	}

	/** Queues a file, or each file under a folder with the folder's layout kept in the cloud path. */
	void AddFile(FileDAO fd, File file, String localpath, String cp, String cloudPath) {
		// Recurses with the folder's name added to cp, for example folder "a" holding "b/c.txt"
		// with cloudPath "x/" adds c.txt with cp "x/a/b/" and local path the b folder; entries
		// rejected by DotFileFilter are skipped, and a null listing adds nothing.
		if (file.isDirectory()) {
			File[] files = file.listFiles(new DotFileFilter());
			for (int i = 0; files != null && i < files.length; i++)
				AddFile(fd, files[i], file.getPath(), cp + file.getName() + "/", cloudPath);
		} else
			fd.AddFile(file.getName(), localpath, "上传", title, cp, cloudPath);
	}
}
